/*
 * Stand-in for the WebRTC Android SDK's PeerConnectionFactory: makes peer connections, audio
 * sources and audio tracks, and hands its audio device module to the connections it makes. No
 * media engine, no networking; plain Java so the project's code runs on the JVM under Robolectric.
 * Each factory owns one "signaling" thread on which its connections answer SdpObservers and report
 * to their observers.
 */
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {

    public static class Builder {
        private JavaAudioDeviceModule audioDeviceModule;

        private Builder() {}

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private final JavaAudioDeviceModule audioDeviceModule; // may be null: then there is no audio loop
    private final Signaling signaling = new Signaling();
    private volatile boolean disposed;

    private PeerConnectionFactory(JavaAudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                               PeerConnection.Observer observer) {
        checkNotDisposed();
        if (configuration == null) throw new NullPointerException("configuration");
        if (observer == null) throw new NullPointerException("observer");
        return new PeerConnection(observer, signaling, audioDeviceModule);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        if (id == null) throw new NullPointerException("id");
        if (source == null) throw new NullPointerException("source");
        return new AudioTrack(id);
    }

    /**
     * Ends the signaling thread (callbacks already queued still run) and the audio loop. The
     * audio device module itself stays with its owner, who releases it.
     */
    public void dispose() {
        checkNotDisposed();
        disposed = true;
        signaling.shutdown();
        if (audioDeviceModule != null) audioDeviceModule.stopLoopback();
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }

    /** The factory's signaling thread: callbacks run on it one at a time, in the order posted. */
    static final class Signaling {
        private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "webrtc-stub-signaling");
            t.setDaemon(true);
            return t;
        });

        /** False when the factory is disposed and the task was dropped. */
        boolean post(Runnable task) {
            try {
                executor.execute(task);
                return true;
            } catch (RejectedExecutionException e) {
                return false;
            }
        }

        boolean isShutdown() {
            return executor.isShutdown();
        }

        void shutdown() {
            executor.shutdown();
        }
    }
}
