/*
 * Stand-in for flutter_webrtc's FlutterWebRTCPlugin: a Flutter plug-in that only publishes itself
 * as the shared singleton while attached and owns the audio processing controller. No method
 * channel, no media engine; plain Java so the project's code runs on the JVM under Robolectric.
 */
package com.cloudwebrtc.webrtc;

import com.cloudwebrtc.webrtc.audio.AudioProcessingController;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FlutterWebRTCPlugin implements FlutterPlugin {

    /**
     * The attached plug-in, or null while none is attached. A static field (not a getter) so that
     * Kotlin reads it as {@code FlutterWebRTCPlugin.sharedSingleton}.
     */
    public static volatile FlutterWebRTCPlugin sharedSingleton;

    public final AudioProcessingController audioProcessingController = new AudioProcessingController();

    public FlutterWebRTCPlugin() {}

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        synchronized (FlutterWebRTCPlugin.class) {
            sharedSingleton = this;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        synchronized (FlutterWebRTCPlugin.class) {
            if (sharedSingleton == this) sharedSingleton = null;
        }
    }
}
