// Stand-in for the Flutter engine's BinaryMessenger: the channel between this code and the Dart
// side. Here calls travel as objects, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);
}
