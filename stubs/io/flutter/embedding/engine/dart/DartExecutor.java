// Stand-in for the Flutter engine's DartExecutor. No Dart VM runs here: this messenger is the
// Dart side. A caller acting as Dart invokes methods on registered channels with callFromDart,
// and sees (and answers) what platform code invokes through setDartHandler.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> platformHandlers =
      new ConcurrentHashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers =
      new ConcurrentHashMap<>();

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      platformHandlers.remove(channel);
    } else {
      platformHandlers.put(channel, handler);
    }
  }

  @Override
  public void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback) {
    MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
    MethodChannel.Result result = callback != null ? callback : NO_REPLY;
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }

  /** Dart side: invokes a method on a platform channel; no handler answers notImplemented. */
  public void callFromDart(String channel, String method, Object arguments,
      MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    }
  }

  /** Dart side: handles what platform code invokes on a channel. */
  public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dartHandlers.put(channel, handler);
  }

  private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
    @Override public void success(Object result) { }

    @Override public void error(String errorCode, String errorMessage, Object errorDetails) { }

    @Override public void notImplemented() { }
  };
}
