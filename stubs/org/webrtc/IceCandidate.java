/*
 * Stand-in for the WebRTC Android SDK's IceCandidate: an ICE candidate. The stand-in does no ICE, so none is ever made; the type exists only for PeerConnection.Observer.
 * Plain Java so the project's code runs on the JVM under Robolectric.
 */
package org.webrtc;

public final class IceCandidate {
    private IceCandidate() {}
}
