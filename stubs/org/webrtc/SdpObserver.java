/*
 * Stand-in for the WebRTC Android SDK's SdpObserver: the answer to createOffer,
 * setLocalDescription and setRemoteDescription. Plain Java so the project's code runs on the JVM
 * under Robolectric; the stand-in PeerConnection calls it on its factory's signaling thread.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
