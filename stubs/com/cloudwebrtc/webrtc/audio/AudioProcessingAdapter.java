/*
 * Stand-in for flutter_webrtc's AudioProcessingAdapter: a chain of external audio frame
 * processors. No native audio processing; plain Java so the project's code runs on the JVM under
 * Robolectric. Whoever plays the microphone side (a test) drives the chain by calling this
 * adapter's initialize, reset and process, which hand each call on to the processors in the order
 * they were added.
 */
package com.cloudwebrtc.webrtc.audio;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioProcessingAdapter {

    /** One stage of the chain; called on the audio thread that drives the adapter. */
    public interface ExternalAudioFrameProcessing {
        void initialize(int sampleRateHz, int numChannels);

        void reset(int newRate);

        void process(int numBands, int numFrames, ByteBuffer buffer);
    }

    // Thread-safe: processors may be added while another thread is driving the chain.
    // Adding the same processor twice puts it in the chain twice.
    private final List<ExternalAudioFrameProcessing> processors = new CopyOnWriteArrayList<>();

    public AudioProcessingAdapter() {}

    public void addProcessor(ExternalAudioFrameProcessing processor) {
        processors.add(Objects.requireNonNull(processor, "processor"));
    }

    public void initialize(int sampleRateHz, int numChannels) {
        for (ExternalAudioFrameProcessing p : processors) p.initialize(sampleRateHz, numChannels);
    }

    public void reset(int newRate) {
        for (ExternalAudioFrameProcessing p : processors) p.reset(newRate);
    }

    public void process(int numBands, int numFrames, ByteBuffer buffer) {
        for (ExternalAudioFrameProcessing p : processors) p.process(numBands, numFrames, buffer);
    }
}
