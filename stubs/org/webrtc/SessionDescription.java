/*
 * Stand-in for the WebRTC Android SDK's SessionDescription: an SDP text and its type. Plain Java
 * so the project's code runs on the JVM under Robolectric.
 */
package org.webrtc;

public class SessionDescription {

    public enum Type { OFFER, ANSWER }

    final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
