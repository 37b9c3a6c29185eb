/*
 * The README's start command: launches MainActivity in Robolectric (its host here), plays the Dart
 * side for one method-channel call and prints the reply. Not a test of its own; run it with
 * -Dtest=AppStart -Dchannel=... -Dmethod=... -Dargs='{json}'.
 */
package app.velrinia.mobile;

import io.flutter.plugin.common.MethodChannel;
import java.util.concurrent.atomic.AtomicReference;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    // The device's part: its key store.
    AndroidKeyStoreProvider.install();
    // setup() drives the activity through creation to resumed, so its Flutter engine and channels
    // exist before the call.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Channel, method and arguments come from system properties. Without them, a bootstrapRegister
    // call is made on the calls channel.
    String channel = System.getProperty("channel", "app.velrinia.mobile/calls");
    String method = System.getProperty("method", "bootstrapRegister");
    JSONObject json = new JSONObject(System.getProperty("args", "{\"deviceId\":\"3f6c2a8e-5b1d-4c7a-9e2f-0a1b2c3d4e5f\"}"));
    // Turns the top-level JSON object into a Map. JSONArrays become Lists, while nested objects
    // and other values are passed on as they are.
    java.util.Map<String, Object> args = new java.util.HashMap<>();
    for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = json.get(key);
      if (value instanceof org.json.JSONArray array) {
        java.util.List<Object> list = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
          list.add(array.get(i));
        }
        value = list;
      }
      args.put(key, value);
    }
    // Stays null until one of the three callbacks runs. The loop below uses that to know the call
    // was answered.
    AtomicReference<String> reply = new AtomicReference<>();
    activity.getFlutterEngine().getDartExecutor().call(channel, method, args, new MethodChannel.Result() {
      @Override public void success(Object result) { reply.set("success: " + result); }
      @Override public void error(String code, String message, Object details) { reply.set("error: " + code + " " + message); }
      @Override public void notImplemented() { reply.set("not implemented"); }
    });
    // Idles the main looper and sleeps 10 ms per round, for at most 500 rounds, or about five
    // seconds. If no answer arrives, the printed reply is null.
    for (int i = 0; i < 500 && reply.get() == null; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    System.out.println(channel + " " + method + " " + args + " -> " + reply.get());
  }
}
