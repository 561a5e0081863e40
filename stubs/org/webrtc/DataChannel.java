/*
 * Stand-in for the WebRTC Android SDK's DataChannel: CONNECTING until its peer connection is
 * connected, then OPEN; CLOSED when the peer connection is disposed. Sent messages go nowhere and
 * none arrive (no SCTP, no far end). Plain Java so the project's code runs on the JVM under
 * Robolectric; state changes reach the observer on the factory's signaling thread.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    /** Options for createDataChannel; the stand-in reads none. */
    public static class Init {
        public Init() {}
    }

    /** One message: bytes, and whether they are binary (false: UTF-8 text). Nothing reads it. */
    public static class Buffer {
        public Buffer(ByteBuffer data, boolean binary) {
            if (data == null) throw new NullPointerException("data");
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSED }

    private final PeerConnectionFactory.Signaling signaling;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private volatile boolean disposed;

    DataChannel(PeerConnectionFactory.Signaling signaling) {
        this.signaling = signaling;
    }

    public void registerObserver(Observer observer) {
        checkNotDisposed();
        this.observer = observer;
    }

    public void unregisterObserver() {
        checkNotDisposed();
        observer = null;
    }

    public State state() {
        checkNotDisposed();
        return state;
    }

    /** True when the message was taken, which is while the channel is OPEN. */
    public boolean send(Buffer buffer) {
        checkNotDisposed();
        if (buffer == null) throw new NullPointerException("buffer");
        return state == State.OPEN;
    }

    /** Frees the channel; state(), send() and the observer calls throw IllegalStateException after. */
    public void dispose() {
        checkNotDisposed();
        disposed = true;
        observer = null;
    }

    /** Called by the stand-in PeerConnection; the observer hears of the change on the signaling thread. */
    void moveTo(State next) {
        if (disposed || state == next || state == State.CLOSED) return;
        state = next;
        signaling.post(() -> {
            Observer o = observer;
            if (o != null && !disposed) o.onStateChange();
        });
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("DataChannel has been disposed.");
    }
}
