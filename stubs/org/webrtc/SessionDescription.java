// Stand-in for org.webrtc.SessionDescription (io.github.webrtc-sdk:android, Android native code).
package org.webrtc;

/**
 * An offer or answer: its type and its SDP text.
 */
public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
