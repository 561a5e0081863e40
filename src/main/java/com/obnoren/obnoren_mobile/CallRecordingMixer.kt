/*
 * Places audio pieces on a timeline by start offset and encodes the result as one mono 16 kHz
 * track. mix groups pieces by start time and decodes each one: WAV bytes are read directly, and
 * other formats go through MediaExtractor and MediaCodec, are downmixed, and pass through
 * Resampler into a growable Floats buffer. Pieces that share a start are summed, gaps are filled
 * by Encoder.silence, and the chunk goes to Encoder.feed. Encoder owns one MediaCodec encoder and
 * one MediaMuxer, stamps input from a running sample count, and drains output into the muxer.
 * finish ends the stream and releases both, so no feed may follow it.
 */
package com.obnoren.obnoren_mobile

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Offline timeline mixer: takes audio pieces with start offsets and produces one mono 16 kHz
 * track in which the gap between pieces is silence. Pieces with the same start are summed
 * sample-wise (simultaneous speech blends).
 *
 * Encoding is done on-device: API 29+ Opus in an Ogg container, with automatic fallback to
 * AAC/M4A on older devices, when AAC is requested, or if the Opus encoder cannot be set up.
 */
object CallRecordingMixer {
    /**
     * Output rate; all timeline positions, skips and durations are counted in samples at this
     * rate.
     */
    private const val RATE = 16000
    /**
     * Wait used by every dequeue call, in both decoding and encoding.
     */
    private const val TIMEOUT_US = 10_000L

    /**
     * startMs is the offset of the piece on the output timeline, not a duration.
     */
    data class Piece(val path: String, val startMs: Long)

    /** Returns the output file path and the total mixed duration in ms. */
    fun mix(pieces: List<Piece>, outBase: String, aac: Boolean = false): Pair<String, Long> {
        if (pieces.isEmpty()) throw IllegalArgumentException("empty recording")

        val wantOpus = !aac && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        var out = File(if (wantOpus) "$outBase.ogg" else "$outBase.m4a")
        val encoder = try {
            Encoder(out, opus = wantOpus)
        } catch (e: Exception) {
            if (!wantOpus) throw e   // only a failed Opus setup falls back to AAC
            // Removes whatever the failed Opus setup may have left at the .ogg path before
            // switching to .m4a.
            out.delete()
            out = File("$outBase.m4a")
            Encoder(out, opus = false)
        }

        var writtenSamples = 0L
        try {
            // The sorted map yields starts in ascending order, so the write cursor only moves
            // forward; equal starts share one group.
            val groups = pieces.groupBy { it.startMs }.toSortedMap()
            for ((startMs, segs) in groups) {
                // Converts ms to a sample index, e.g. 1500 ms gives 1500 * 16000 / 1000 = 24000.
                val at = startMs * RATE / 1000
                var chunk = FloatArray(0)
                for (s in segs) {
                    // A single corrupt piece must not sink the whole recording.
                    val samples = try { decode(s.path) } catch (e: Exception) {
                        Log.w(
                            "CallRecordingMixer", "piece skipped: ${e.javaClass.simpleName}")
                        FloatArray(0)
                    }
                    // The chunk grows to the longest piece in the group, and shorter pieces add
                    // only onto its prefix. Sums are not limited here; Encoder.feed clamps them to
                    // [-1, 1].
                    if (samples.size > chunk.size) chunk = chunk.copyOf(samples.size)
                    for (i in samples.indices) chunk[i] += samples[i]
                }
                var cursor = writtenSamples
                // For a gap, e.g. 20000 samples written and at = 24000, 4000 silent samples are
                // written first.
                if (at > cursor) { encoder.silence(at - cursor); cursor = at }
                // Samples overlapping already-written audio are dropped rather than
                // written backwards.
                val skip = (cursor - at).toInt().coerceIn(0, chunk.size)
                // Example: written 40000, at 24000, chunk 20000 gives skip 16000, so only the last
                // 4000 samples are fed and writtenSamples becomes 44000.
                encoder.feed(chunk, skip)
                writtenSamples = cursor + (chunk.size - skip)
            }
        } finally {
            // Runs even when mixing throws, so the codec and muxer are always released.
            encoder.finish()
        }
        /**
         * Duration comes from the sample count, e.g. 44000 * 1000 / 16000 = 2750 ms.
         */
        return out.absolutePath to writtenSamples * 1000 / RATE
    }


    // ── WAV decode (our pieces are PCM16/16k/mono; handled directly, no decoder round-trip) ──
    private fun decodeWav(path: String): FloatArray {
        val bytes = File(path).readBytes()
        // A fixed 44-byte header is assumed, so a file with no data after it yields no samples.
        if (bytes.size <= 44) return FloatArray(0)
        // An odd trailing byte is dropped by the integer division.
        val count = (bytes.size - 44) / 2
        val buf = ByteBuffer.wrap(bytes, 44, count * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Dividing by 32768 maps each little-endian short into [-1, 1).
        return FloatArray(count) { buf.short / 32768f }
    }

    // ── MediaCodec decode to 16 kHz mono float ──
    private fun decode(path: String): FloatArray {
        if (path.endsWith(".wav")) return decodeWav(path)
        val ex = MediaExtractor()
        try {
            ex.setDataSource(path)
            // Uses the first audio track; a file without one yields an empty array instead of an
            // error.
            val track = (0 until ex.trackCount).firstOrNull {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return FloatArray(0)
            ex.selectTrack(track)
            val inFormat = ex.getTrackFormat(track)
            val mime = inFormat.getString(MediaFormat.KEY_MIME)!!
            val codec = MediaCodec.createDecoderByType(mime)
            try {
                codec.configure(inFormat, null, null, 0)
                codec.start()
            } catch (e: Exception) {
                // A format the decoder refuses still releases the codec.
                codec.release()
                throw e
            }

            // These are the container values; an output format change can replace them before any
            // PCM arrives.
            var srcRate = inFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = inFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val out = Floats()
            var resampler: Resampler? = null
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            try {
                // Input feeding and output draining share one loop, so neither side can stall
                // waiting for the other.
                while (!outputDone) {
                    if (!inputDone) {
                        val i = codec.dequeueInputBuffer(TIMEOUT_US)
                        if (i >= 0) {
                            val buf = codec.getInputBuffer(i)!!
                            val size = ex.readSampleData(buf, 0)
                            // A negative size means the extractor has no more samples, which is
                            // signalled to the decoder as end of stream.
                            if (size < 0) {
                                codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(i, 0, size, ex.sampleTime, 0)
                                ex.advance()
                            }
                        }
                    }
                    when (val o = codec.dequeueOutputBuffer(info, TIMEOUT_US)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val f = codec.outputFormat
                            srcRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            // Dropping the resampler makes the next output buffer build a new one
                            // at the new rate, which restarts its interpolation state.
                            resampler = null
                        }
                        else -> if (o >= 0) {
                            val rs = resampler ?: Resampler(srcRate, out).also { resampler = it }
                            val buf = codec.getOutputBuffer(o)!!
                            buf.position(info.offset); buf.limit(info.offset + info.size)
                            val sb = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            // Output shorts are interleaved by channel; each frame is averaged to
                            // one mono value.
                            val frames = sb.remaining() / channels.coerceAtLeast(1)
                            for (f in 0 until frames) {
                                var sum = 0f
                                for (c in 0 until channels) sum += sb[f * channels + c]
                                rs.push((sum / channels) / 32767f)
                            }
                            codec.releaseOutputBuffer(o, false)
                            // Decoding stops only after the decoder itself returns the
                            // end-of-stream buffer, not when input runs out.
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                        }
                    }
                }
            } finally {
                codec.stop(); codec.release()
            }
            // Trims the unused capacity of the accumulator.
            return out.data.copyOf(out.size)
        } finally {
            ex.release()
        }
    }

    // ── sample-wise accumulator with geometric growth (avoids quadratic copying) ──
    private class Floats {
        /**
         * Starts at 65536 floats and doubles when full.
         */
        var data = FloatArray(1 shl 16)
        var size = 0
        fun add(v: Float) {
            if (size == data.size) data = data.copyOf(data.size * 2)
            data[size++] = v
        }
    }

    // ── linear-interpolation resampler to 16 kHz ──
    private class Resampler(srcRate: Int, private val out: Floats) {
        /**
         * Source frames per output sample: 48000 Hz gives 3.0, so one output for every three
         * inputs, and 8000 Hz gives 0.5, so two outputs for each input.
         */
        private val step = srcRate.toDouble() / RATE
        private var pos = 0.0        // position of the next output sample in source frames
        private var index = 0L       // source frames consumed
        private var prev = 0f
        fun push(sample: Float) {
            // out[k] lies between srcFrame(k-1)=index-1 (prev) and srcFrame(k)=index
            while (pos <= index) {
                // f is the fraction of the way from prev to sample. With step 0.5, the second push
                // (index 1) emits pos 0.5 with f 0.5 and pos 1.0 with f 1, then stops at pos 1.5.
                val f = (pos - (index - 1)).toFloat().coerceIn(0f, 1f)
                out.add(if (index == 0L) sample else prev * (1 - f) + sample * f)
                pos += step
            }
            prev = sample
            index++
        }
    }

    // ── encoder → container (Ogg/Opus or M4A/AAC), fed from a float stream, written to a file ──
    private class Encoder(out: File, opus: Boolean) {
        private val codec: MediaCodec
        private val muxer: MediaMuxer
        /**
         * Stays -1 until the encoder reports its output format; drain writes nothing while it is
         * -1.
         */
        private var track = -1
        /**
         * Count of samples queued so far, used for every presentation timestamp.
         */
        private var written = 0L
        private val info = MediaCodec.BufferInfo()

        init {
            val mime = if (opus) MediaFormat.MIMETYPE_AUDIO_OPUS else MediaFormat.MIMETYPE_AUDIO_AAC
            val fmt = MediaFormat.createAudioFormat(mime, RATE, 1).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, if (opus) 24_000 else 32_000)
                if (!opus)
                    setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            }
            codec = MediaCodec.createEncoderByType(mime)
            try {
                codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
                // OGG only exists as a MediaMuxer output format since API 29.
                muxer = MediaMuxer(out.absolutePath, if (opus)
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            } catch (e: Exception) {
                codec.release()   // failed init must not leak the codec
                throw e
            }
        }

        fun silence(samples: Long) {
            // One second of zeros, reused for each slice of a longer silence.
            val buf = FloatArray(RATE)
            var left = samples
            while (left > 0) {
                val n = minOf(left, buf.size.toLong()).toInt()
                feed(buf, 0, n)
                left -= n
            }
        }

        fun feed(samples: FloatArray, from: Int, until: Int = samples.size) {
            var i = from
            while (i < until) {
                val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                // When no input buffer is free, pending output is drained so the encoder can take
                // more input.
                if (inIndex < 0) { drain(false); continue }
                val buf = codec.getInputBuffer(inIndex)!!.order(ByteOrder.LITTLE_ENDIAN)
                buf.clear()
                // Each sample takes two bytes, so one buffer holds at most capacity / 2 samples.
                val n = (until - i).coerceAtMost(buf.capacity() / 2)
                for (k in 0 until n)
                    // Clamping here saturates the sums of overlapping pieces instead of letting
                    // them wrap around.
                    buf.putShort((samples[i + k].coerceIn(-1f, 1f) * 32767).toInt().toShort())
                codec.queueInputBuffer(
                    inIndex, 0, n * 2, written * 1_000_000 / RATE, 0)
                written += n
                i += n
                drain(false)
            }
        }

        private fun drain(end: Boolean) {
            while (true) {
                // A zero timeout makes ordinary drains return at once; the final drain waits and
                // keeps polling.
                when (val o = codec.dequeueOutputBuffer(info, if (end) TIMEOUT_US else 0)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The muxer needs its track before start, and both happen once the encoder
                        // reports its real format.
                        track = muxer.addTrack(codec.outputFormat); muxer.start()
                    }
                    // During the final drain, an empty poll loops again until the end-of-stream
                    // buffer arrives.
                    MediaCodec.INFO_TRY_AGAIN_LATER -> if (!end) return
                    else -> if (o >= 0) {
                        val buf = codec.getOutputBuffer(o)!!
                        // Codec-config and empty buffers are not written; nothing is written
                        // before the muxer track exists.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                            && info.size > 0 && track >= 0)
                            muxer.writeSampleData(track, buf, info)
                        codec.releaseOutputBuffer(o, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                }
            }
        }

        fun finish() {
            try {
                var inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                // End of stream needs an input buffer, so output is drained until one becomes
                // free.
                while (inIndex < 0) {
                    drain(false)
                    inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                }
                codec.queueInputBuffer(
                    inIndex, 0, 0, written * 1_000_000 / RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(true)
            } finally {
                codec.stop(); codec.release()
                // muxer.stop() would throw when the muxer was never started.
                if (track >= 0) muxer.stop()
                muxer.release()
            }
        }
    }
}
