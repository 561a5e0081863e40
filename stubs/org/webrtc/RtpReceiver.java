/*
 * Stand-in for the WebRTC Android SDK's RtpReceiver: an RTP receiver. The stand-in never reports remote tracks, so none is ever made; the type exists only for PeerConnection.Observer.
 * Plain Java so the project's code runs on the JVM under Robolectric.
 */
package org.webrtc;

public final class RtpReceiver {
    private RtpReceiver() {}
}
