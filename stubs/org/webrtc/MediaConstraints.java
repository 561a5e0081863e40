/*
 * Stand-in for the WebRTC Android SDK's MediaConstraints: an empty set of constraints; the
 * stand-in engine reads none. Plain Java so the project's code runs on the JVM under Robolectric.
 */
package org.webrtc;

public class MediaConstraints {
    public MediaConstraints() {}
}
