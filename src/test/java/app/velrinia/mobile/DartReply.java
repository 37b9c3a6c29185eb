package app.velrinia.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/** Plays Dart's end of one method call: records the native side's answer. */
public final class DartReply implements MethodChannel.Result {
  public volatile boolean done;
  public volatile boolean notImplemented;
  public volatile Object value;
  public volatile String code;
  public volatile String message;

  @Override public void success(Object result) { value = result; done = true; }
  @Override public void error(String code, String message, Object details) {
    this.code = code;
    this.message = message;
    done = true;
  }
  @Override public void notImplemented() { notImplemented = true; done = true; }

  /** Sends method on channel as Dart does and waits for the answer. */
  public static DartReply call(DartExecutor dart, String channel, String method, Object args)
      throws InterruptedException {
    DartReply reply = new DartReply();
    dart.call(channel, method, args, reply);
    return reply.await(method);
  }

  /** Idles the main looper until the answer arrives (at most about ten seconds). */
  public DartReply await(String method) throws InterruptedException {
    for (int i = 0; i < 2000 && !done; i++) {
      shadowOf(getMainLooper()).idle();
      if (!done) Thread.sleep(5);
    }
    assertTrue(method + " answered", done);
    return this;
  }

  /** The success value; fails on an error or notImplemented. */
  public Object ok() {
    assertNull(code + ": " + message, code);
    assertFalse("not implemented", notImplemented);
    return value;
  }
}
