/*
 * Stand-in for the WebRTC Android SDK's AudioSource: a handle with no audio of its own (the
 * stand-in audio device module supplies the captured audio) and nothing to free. Plain Java so the
 * project's code runs on the JVM under Robolectric.
 */
package org.webrtc;

public class AudioSource {

    AudioSource() {}

    public void dispose() {}
}
