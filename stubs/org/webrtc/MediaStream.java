/*
 * Stand-in for the WebRTC Android SDK's MediaStream: a media stream. The stand-in never reports remote streams, so none is ever made; the type exists only for PeerConnection.Observer.
 * Plain Java so the project's code runs on the JVM under Robolectric.
 */
package org.webrtc;

public final class MediaStream {
    private MediaStream() {}
}
