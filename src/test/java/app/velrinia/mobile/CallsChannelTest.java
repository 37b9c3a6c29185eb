/*
 * Plays Dart on MainActivity's calls channel and checks what the native side sends back to Dart.
 * Started services are built from the intents the shadow application records. Notification actions
 * are "tapped" by replaying their saved intents into the service, and MainActivity intents are
 * delivered with newIntent. sent() reads the executor's recorded invocations after idling the main
 * looper. The bootstrap test also checks the RSA key, encrypted grant and PSS signatures, using
 * the key store installed in setUp.
 */
package app.velrinia.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import app.background.CallNotifier;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Plays Dart on MainActivity's calls channel and drives the services as Android would. */
@RunWith(RobolectricTestRunner.class)
public class CallsChannelTest {
  Application app;
  ActivityController<MainActivity> controller;
  DartExecutor dart;
  /**
   * The intent secret the native side expects on call intents. Tests attach it to intents they
   * build themselves so that MainActivity accepts them.
   */
  String secret;

  @Before
  public void setUp() {
    // Installed before the activity is built, so the bootstrap calls find the AndroidKeyStore
    // provider.
    AndroidKeyStoreProvider.install();
    app = RuntimeEnvironment.getApplication();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    dart = controller.get().getFlutterEngine().getDartExecutor();
    secret = CallNotifier.Companion.getPrivateActions().getIntentSecret(app);
  }

  /** Leaves no resumed activity behind: MainActivity.isInForeground is static. */
  @After
  public void tearDown() {
    controller.pause().stop().destroy();
  }

  DartReply call(String method, Map<String, ?> args) throws InterruptedException {
    return DartReply.call(dart, "app.velrinia.mobile/calls", method, args);
  }

  Object ok(String method, Map<String, ?> args) throws InterruptedException {
    return call(method, args).ok();
  }

  /** Arguments of the last native->Dart call of this method. */
  Map<?, ?> sent(String method) {
    // Idles first so invocations posted to the main looper are recorded. It returns null if the
    // method was never sent.
    shadowOf(getMainLooper()).idle();
    Map<?, ?> last = null;
    for (DartExecutor.Invocation invocation : dart.invoked) {
      if (invocation.method().equals(method)) last = (Map<?, ?>) invocation.arguments();
    }
    return last;
  }

  <T extends Service> ServiceController<T> startNext(Class<T> type) {
    // Takes the next service start the shadow application recorded and checks its class. It then
    // creates the service from that intent and delivers its first start command, with start id 1.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }

  static Notification.Action action(ServiceController<?> service, int index) {
    // Actions are indexed in the order they appear on the service's most recent foreground
    // notification.
    return shadowOf(service.get()).getLastForegroundNotification().actions[index];
  }

  static void tap(ServiceController<?> service, Notification.Action action) {
    // Replays the action's saved intent into the same service as a new start command, then idles
    // so any call to Dart is delivered.
    service.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 2);
    shadowOf(getMainLooper()).idle();
  }

  void launch(Intent intent) {
    // Delivers the intent to the already running activity as a new intent, not as a fresh launch.
    controller.newIntent(intent);
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void answerFromTheNotificationReachesDartUntilCheckCallActionConsumesIt() throws Exception {
    // The permission is granted first so the incoming-call notification is posted.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ok("showIncomingCall", Map.of("title", "Alice", "text", "Incoming", "callId", "c9", "threadId", "t9",
        "username", "alice", "profileImageUrl", "", "createdAt", String.valueOf(System.currentTimeMillis())));
    Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(20240613);
    Intent answer = shadowOf(shown.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)).getSavedIntent();

    // Opening the answer intent records a pending call action and sends it to Dart.
    launch(answer);
    Map<?, ?> pending = sent("callAction");
    assertEquals("c9", pending.get("callId"));
    assertEquals("answer", pending.get("action"));
    assertEquals("t9", pending.get("threadId"));
    // checkCallAction confirms the pending action and consumes it, so nothing is left stored
    // afterwards.
    assertEquals(true, ok("checkCallAction", Map.of("callId", "c9")));
    assertNull(CallNotifier.Companion.getPrivateActions().loadPendingAction(app));

    // a wrong secret records nothing; a tapped push hands its extras, not its secret, to Dart
    int before = dart.invoked.size();
    // The same intent with a wrong secret adds no invocation and stores no action.
    launch(new Intent(answer).putExtra("call_intent_secret", "forged"));
    assertEquals(before, dart.invoked.size());
    assertNull(CallNotifier.Companion.getPrivateActions().loadPendingAction(app));
    launch(new Intent(app, MainActivity.class).setAction("app.velrinia.mobile.PUSH_OPEN")
        .putExtra("push_intent_secret", secret).putExtra("thread_id", "t9"));
    // Only thread_id reaches Dart; the push secret extra is not passed on.
    assertEquals(Map.of("thread_id", "t9"), sent("pushOpened"));
  }

  @Test
  public void callServiceTapsReachDartAndStopCallServiceStopsIt() throws Exception {
    ok("startCallService", Map.of("callId", "c1", "threadId", "t1", "username", "bob", "title", "Bob",
        "body", "On call", "incoming", true, "camera", false, "microphone", true));
    ServiceController<CallForegroundService> service = startNext(CallForegroundService.class);

    // The first action toggles mute. The reply carries the full mute and speaker state.
    tap(service, action(service, 0));
    assertEquals(Map.of("action", "mute", "callId", "c1", "muted", true, "speaker", false), sent("callControl"));
    // The notification is rebuilt after the tap but keeps the title and body from
    // startCallService.
    Notification rebuilt = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Bob", rebuilt.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("On call", rebuilt.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    tap(service, action(service, 1));
    // Mute is still true, so state carries over between taps.
    assertEquals(Map.of("action", "speaker", "callId", "c1", "muted", true, "speaker", true), sent("callControl"));

    Intent end = shadowOf(action(service, 2).actionIntent).getSavedIntent();
    // The end action opens MainActivity rather than going back to the service.
    assertEquals(MainActivity.class.getName(), end.getComponent().getClassName());
    launch(end);
    assertEquals("end", sent("callAction").get("action"));

    ok("stopCallService", Map.of("callId", "c1"));
    // stopCallService stops the service through the application, which records the stop.
    assertEquals(CallForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

    ServiceController<CallForegroundService> unsigned = Robolectric.buildService(CallForegroundService.class,
        new Intent(app, CallForegroundService.class).putExtra("call_id", "c2")).create().startCommand(0, 3);
    assertTrue(shadowOf(unsigned.get()).isStoppedBySelf());
    assertNull(shadowOf(unsigned.get()).getLastForegroundNotification());
  }

  @Test
  public void liveServiceTapsReachDartAsLiveControl() throws Exception {
    ok("startLive", Map.of("title", "Live", "streamId", "s1", "muted", false, "camera", false));
    ServiceController<LiveForegroundService> live = startNext(LiveForegroundService.class);

    tap(live, action(live, 0));
    Map<?, ?> mute = sent("liveControl");
    assertEquals(Map.of("action", "mute", "muted", true, "streamId", "s1"),
        Map.of("action", mute.get("action"), "muted", mute.get("muted"), "streamId", mute.get("streamId")));
    tap(live, action(live, 1));
    assertEquals("end", sent("liveControl").get("action"));
    // Ending from the notification stops the live service itself.
    assertTrue(shadowOf(live.get()).isStoppedBySelf());
  }

  @Test
  public void mediaServiceActionsReachDartAsMediaAction() throws Exception {
    ok("startMediaService", Map.of("title", "Clip", "playing", true));
    ServiceController<MediaForegroundService> media = startNext(MediaForegroundService.class);

    tap(media, action(media, 0));
    assertEquals(Map.of("action", "pause", "playing", false), sent("mediaAction"));
    tap(media, action(media, 1));
    // Close reports playing false and stops the service itself.
    assertEquals(Map.of("action", "close", "playing", false), sent("mediaAction"));
    assertTrue(shadowOf(media.get()).isStoppedBySelf());

    // stopMediaService takes no arguments, and null is sent as such.
    ok("stopMediaService", null);
    assertEquals(MediaForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  static String b64(byte[] bytes) {
    // URL-safe Base64 without padding. The claim check compares against this form, so the native
    // side encodes the same way.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  static boolean verifies(PublicKey key, byte[] data, Object signature) throws Exception {
    Signature pss = Signature.getInstance("RSASSA-PSS");
    // PSS with SHA-256 and MGF1-SHA-256, a 32-byte salt and trailer field 1. The signature arrives
    // as a URL-safe Base64 string.
    pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
    pss.initVerify(key);
    pss.update(data);
    return pss.verify(Base64.getUrlDecoder().decode((String) signature));
  }

  @Test
  public void bootstrapClaimsAGrantOnlyAfterAnAnswer() throws Exception {
    String deviceId = UUID.randomUUID().toString();
    String callId = UUID.randomUUID().toString();
    // Registration returns the device's public key as DER in URL-safe Base64.
    Map<?, ?> registered = (Map<?, ?>) ok("bootstrapRegister", Map.of("deviceId", deviceId));
    PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(Base64.getUrlDecoder().decode((String) registered.get("public_key_der"))));

    // A random 32-byte grant secret is encrypted to the device key with RSA-OAEP over SHA-256. A
    // claim must give back exactly these bytes.
    byte[] grantSecret = new byte[32];
    new SecureRandom().nextBytes(grantSecret);
    Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
    oaep.init(Cipher.ENCRYPT_MODE, key,
        new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
    // The TreeMap keeps the field names sorted, so the canonical text built later follows their
    // alphabetical order.
    Map<String, Object> fields = new TreeMap<>(Map.of("version", 1, "algorithm", "rsa-oaep-pss-sha256-v1",
        "grant_id", "g1", "call_id", callId, "recipient_id", "r1", "registration_id", "reg1",
        "registration_epoch", 3, "device_id", deviceId));
    JSONObject grant = new JSONObject(fields).put("encrypted_grant", b64(oaep.doFinal(grantSecret)))
        .put("expires_at_ms", System.currentTimeMillis() + 60_000);
    ok("bootstrapStoreGrant", Map.of("callId", callId, "grant", grant.toString()));

    String proof = b64(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
    Map<String, String> claim = Map.of("callId", callId, "action", "answer", "proof", proof);
    // Before any answer, a claim is refused with native_answer_required.
    assertEquals("native_answer_required", call("bootstrapClaimGrant", claim).message);

    // An answer intent carrying the right secret marks this call as answered, which unlocks the
    // claim.
    launch(new Intent(app, MainActivity.class).setAction("app.velrinia.mobile.CALL_ANSWER")
        .putExtra("call_id", callId).putExtra("call_intent_secret", secret));
    Map<?, ?> claimed = (Map<?, ?>) ok("bootstrapClaimGrant", claim);
    assertEquals(b64(grantSecret), claimed.get("grant"));
    assertEquals(proof, claimed.get("request_nonce"));
    // The signature covers the bytes of the proof string as sent, not its decoded bytes.
    assertTrue(verifies(key, proof.getBytes(), claimed.get("signature")));
    // a retry answers the stored claim; a stored claim whose signature the key did not make is refused
    assertEquals(claimed, ok("bootstrapClaimGrant", claim));
    // Claims are stored in these preferences under claim: followed by the call id.
    SharedPreferences prefs = app.getSharedPreferences("blog_call_bootstrap_public", Context.MODE_PRIVATE);
    JSONObject stored = new JSONObject(prefs.getString("claim:" + callId, null));
    prefs.edit().putString("claim:" + callId, stored.put("signature", b64(new byte[256])).toString()).commit();
    assertEquals("Failed requirement.", call("bootstrapClaimGrant", claim).message);

    fields.put("context", "blog-call-bootstrap-action-v1");
    StringBuilder canonical = new StringBuilder();
    // Builds compact JSON from the sorted fields: string values are quoted, numbers are written
    // bare, and there are no spaces.
    fields.forEach((name, value) -> canonical.append(canonical.length() == 0 ? "{" : ",").append('"').append(name)
        .append("\":").append(value instanceof String ? "\"" + value + "\"" : value));
    Object signature = ok("bootstrapSignProof",
        Map.of("deviceId", deviceId, "challenge", new JSONObject(fields).toString()));
    // The challenge is sent as JSONObject text, but the signature verifies against the canonical
    // sorted form. The native side therefore signs the canonical serialisation of the fields.
    assertTrue(verifies(key, canonical.append('}').toString().getBytes(), signature));

    ok("bootstrapForgetGrant", Map.of("callId", callId));
    // After forgetGrant, the claim fails with call_grant_missing.
    assertEquals("call_grant_missing", call("bootstrapClaimGrant", claim).message);
    ok("bootstrapClearAll", new HashMap<>());
    // After clearAll, the claim fails with a different error, and the device key alias is gone
    // from the key store.
    assertEquals("Failed requirement.", call("bootstrapClaimGrant", claim).message);
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    assertFalse(store.containsAlias("blog.call.bootstrap.v1." + deviceId));
  }
}
