/*
 * Stand-in for the WebRTC Android SDK's AudioTrack: a named local track over an AudioSource; it
 * only shows up as an audio section in the offer and holds nothing to free. Plain Java so the
 * project's code runs on the JVM under Robolectric.
 */
package org.webrtc;

public class AudioTrack {

    final String id;

    AudioTrack(String id) {
        this.id = id;
    }

    public void dispose() {}
}
