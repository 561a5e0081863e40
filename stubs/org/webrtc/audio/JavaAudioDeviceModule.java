/*
 * Stand-in for the WebRTC Android SDK's JavaAudioDeviceModule: plays both the device and the far
 * end, as a loopback. While a peer connection made with it is connected, a thread records every
 * 10 ms one buffer of mono PCM16 silence at the configured sample rate (16 kHz unless set), lets
 * the installed AudioBufferCallback fill it, and hands those same bytes to the installed
 * PlaybackSamplesReadyCallback as the far end's voice. No microphone, no speaker, no codecs; plain
 * Java so the project's code runs on the JVM under Robolectric.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import java.nio.ByteBuffer;

public class JavaAudioDeviceModule {

    /** Never called: the stand-in has no device to fail. */
    public enum AudioRecordStartErrorCode {}

    /** Never called: the stand-in has no device to fail. */
    public enum AudioTrackStartErrorCode {}

    /**
     * The stand-in calls only onWebRtcAudioRecordError, when the AudioBufferCallback throws; the
     * loop then ends.
     */
    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    /**
     * The stand-in calls only onWebRtcAudioTrackError, when the PlaybackSamplesReadyCallback
     * throws; the loop then ends.
     */
    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    /** Called on the loop thread as it starts and as it ends. */
    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();

        void onWebRtcAudioRecordStop();
    }

    /** Called on the loop thread as it starts and as it ends. */
    public interface AudioTrackStateCallback {
        void onWebRtcAudioTrackStart();

        void onWebRtcAudioTrackStop();
    }

    /**
     * Called on the loop thread with each recorded buffer before it is sent; the callback may
     * overwrite its contents. Returns the capture timestamp to use (the stand-in ignores it).
     */
    public interface AudioBufferCallback {
        long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate,
                      int bytesRead, long captureTimestampNs);
    }

    /** Called on the loop thread with each 10 ms of the far end's audio as it is played out. */
    public interface PlaybackSamplesReadyCallback {
        void onWebRtcAudioTrackSamplesReady(AudioSamples samples);
    }

    /** Interleaved little-endian PCM16 samples. */
    public static class AudioSamples {
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int channelCount, int sampleRate, byte[] data) {
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static class Builder {
        private int sampleRate = 16000;
        private AudioRecordErrorCallback audioRecordErrorCallback;
        private AudioTrackErrorCallback audioTrackErrorCallback;
        private AudioRecordStateCallback audioRecordStateCallback;
        private AudioTrackStateCallback audioTrackStateCallback;
        private AudioBufferCallback audioBufferCallback;
        private PlaybackSamplesReadyCallback playbackSamplesReadyCallback;

        private Builder() {}

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            audioRecordErrorCallback = callback;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            audioTrackErrorCallback = callback;
            return this;
        }

        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) {
            audioRecordStateCallback = callback;
            return this;
        }

        public Builder setAudioTrackStateCallback(AudioTrackStateCallback callback) {
            audioTrackStateCallback = callback;
            return this;
        }

        /** Record and playout rate of the loop, in Hz. */
        public Builder setSampleRate(int sampleRate) {
            if (sampleRate < 100) throw new IllegalArgumentException("sample rate " + sampleRate);
            this.sampleRate = sampleRate;
            return this;
        }

        /** Accepted and ignored: the stand-in has no microphone. */
        public Builder setAudioSource(int audioSource) {
            return this;
        }

        /** Accepted and ignored: the stand-in has no hardware effects. */
        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            return this;
        }

        /** Accepted and ignored: the stand-in has no hardware effects. */
        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            return this;
        }

        public Builder setAudioBufferCallback(AudioBufferCallback callback) {
            audioBufferCallback = callback;
            return this;
        }

        public Builder setPlaybackSamplesReadyCallback(PlaybackSamplesReadyCallback callback) {
            playbackSamplesReadyCallback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    private static final long TICK_NS = 10_000_000L; // 10 ms

    private final int sampleRate;
    private final AudioRecordErrorCallback audioRecordErrorCallback;
    private final AudioTrackErrorCallback audioTrackErrorCallback;
    private final AudioRecordStateCallback audioRecordStateCallback;
    private final AudioTrackStateCallback audioTrackStateCallback;
    private final AudioBufferCallback audioBufferCallback;
    private final PlaybackSamplesReadyCallback playbackSamplesReadyCallback;

    private Thread loop; // guarded by this
    private boolean released; // guarded by this

    private JavaAudioDeviceModule(Builder b) {
        sampleRate = b.sampleRate;
        audioRecordErrorCallback = b.audioRecordErrorCallback;
        audioTrackErrorCallback = b.audioTrackErrorCallback;
        audioRecordStateCallback = b.audioRecordStateCallback;
        audioTrackStateCallback = b.audioTrackStateCallback;
        audioBufferCallback = b.audioBufferCallback;
        playbackSamplesReadyCallback = b.playbackSamplesReadyCallback;
    }

    /** Ends the loop; the module does not start again. */
    public void release() {
        synchronized (this) {
            released = true;
        }
        stopLoopback();
    }

    /**
     * Stand-in wiring, not part of the SDK surface the project calls: the stand-in PeerConnection
     * starts the loop when it becomes connected. No effect if running or released.
     */
    public synchronized void startLoopback() {
        if (released || loop != null) return;
        loop = new Thread(this::runLoop, "webrtc-stub-audio-loop");
        loop.setDaemon(true);
        loop.start();
    }

    /**
     * Stand-in wiring: the stand-in PeerConnection and PeerConnectionFactory end the loop when
     * disposed. Waits for the loop thread to finish unless called from it.
     */
    public void stopLoopback() {
        Thread t;
        synchronized (this) {
            t = loop;
            loop = null;
        }
        if (t == null) return;
        t.interrupt();
        if (t == Thread.currentThread()) return;
        boolean interrupted = false;
        while (t.isAlive()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    private synchronized boolean isCurrentLoop() {
        return loop == Thread.currentThread();
    }

    private void runLoop() {
        int bytes = sampleRate / 100 * 2; // 10 ms of mono PCM16
        ByteBuffer record = ByteBuffer.allocateDirect(bytes);
        byte[] silence = new byte[bytes];
        if (audioRecordStateCallback != null) audioRecordStateCallback.onWebRtcAudioRecordStart();
        if (audioTrackStateCallback != null) audioTrackStateCallback.onWebRtcAudioTrackStart();
        try {
            long next = System.nanoTime();
            while (isCurrentLoop() && !Thread.currentThread().isInterrupted()) {
                // Record: the device hears silence; the buffer callback may replace it.
                record.clear();
                record.put(silence);
                record.clear();
                if (audioBufferCallback != null) {
                    try {
                        audioBufferCallback.onBuffer(record, AudioFormat.ENCODING_PCM_16BIT, 1,
                                sampleRate, bytes, System.nanoTime());
                    } catch (RuntimeException e) {
                        if (audioRecordErrorCallback != null) {
                            audioRecordErrorCallback.onWebRtcAudioRecordError("AudioBufferCallback threw " + e);
                        }
                        return;
                    }
                }
                // Far end: what was sent comes straight back as the remote voice.
                byte[] played = new byte[bytes];
                ByteBuffer view = record.duplicate();
                view.clear();
                view.get(played);
                if (playbackSamplesReadyCallback != null) {
                    try {
                        playbackSamplesReadyCallback.onWebRtcAudioTrackSamplesReady(
                                new AudioSamples(1, sampleRate, played));
                    } catch (RuntimeException e) {
                        if (audioTrackErrorCallback != null) {
                            audioTrackErrorCallback.onWebRtcAudioTrackError("PlaybackSamplesReadyCallback threw " + e);
                        }
                        return;
                    }
                }
                next += TICK_NS;
                long wait = next - System.nanoTime();
                if (wait < -5 * TICK_NS) { // far behind (a stall): resume the pace instead of a burst
                    next = System.nanoTime();
                    wait = 0;
                }
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        } finally {
            synchronized (this) {
                if (loop == Thread.currentThread()) loop = null;
            }
            if (audioRecordStateCallback != null) audioRecordStateCallback.onWebRtcAudioRecordStop();
            if (audioTrackStateCallback != null) audioTrackStateCallback.onWebRtcAudioTrackStop();
        }
    }
}
