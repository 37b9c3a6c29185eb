// Stand-in for the Flutter engine's DartExecutor, the engine's BinaryMessenger. It is where the
// Dart side would sit: call() hands a Dart call to the channel's handler, and every method the
// native side invokes is recorded in `invoked`, so that a test or the start command plays Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {
  /** One method the native side invoked on a channel; Dart answers it through callback. */
  public record Invocation(
      String channel, String method, Object arguments, MethodChannel.Result callback) {}

  public final List<Invocation> invoked = new CopyOnWriteArrayList<>();
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public void invokeMethod(
      String channel, String method, Object arguments, MethodChannel.Result callback) {
    invoked.add(new Invocation(channel, method, arguments, callback));
  }

  /** Plays the Dart side: sends `method` on `channel`; a channel with no handler is not implemented. */
  public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      // As the engine does, a handler that throws answers the call with an error.
      try {
        handler.onMethodCall(new MethodCall(method, arguments), result);
      } catch (RuntimeException e) {
        result.error("error", e.getMessage(), null);
      }
    }
  }
}
