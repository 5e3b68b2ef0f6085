// Stand-in for org.webrtc.DataChannel (io.github.webrtc-sdk:android, Android native code): no data
// transport is made, so a channel stays CONNECTING until its PeerConnection is closed.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public static class Init {
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;

        public Buffer(ByteBuffer data) {
            this.data = data;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private State state = State.CONNECTING;
    private Observer observer;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * Called by PeerConnection.close.
     */
    void close() {
        state = State.CLOSED;
        if (observer != null) {
            observer.onStateChange();
        }
    }
}
