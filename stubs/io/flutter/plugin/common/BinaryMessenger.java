// Stand-in for the Flutter engine's BinaryMessenger: the link between platform channels and
// Dart. No byte codec: method calls and their answers pass as Java objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Sets (or, with null, removes) the platform-side handler of a channel. */
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** A call from platform code to Dart; callback may be null. */
  void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback);
}
