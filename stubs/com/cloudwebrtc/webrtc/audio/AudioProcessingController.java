/*
 * Stand-in for flutter_webrtc's AudioProcessingController: holds the capture post-processing
 * chain. No native audio processing; plain Java so the project's code runs on the JVM under
 * Robolectric.
 */
package com.cloudwebrtc.webrtc.audio;

public class AudioProcessingController {

    /** Processors applied to the call's microphone audio after WebRTC's own capture processing. */
    public final AudioProcessingAdapter capturePostProcessing = new AudioProcessingAdapter();

    public AudioProcessingController() {}
}
