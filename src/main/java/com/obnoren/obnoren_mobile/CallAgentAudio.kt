package com.obnoren.obnoren_mobile

import android.content.Context
import android.media.MediaRecorder
import android.util.Log

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter

import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/// The call agent's audio: a second WebRTC connection to the model. What
/// the agent hears is the call audio pushed from Dart mixed with the
/// call's own processed capture; what the model says is mixed back into
/// the call's capture pipeline and kept for the recording.
object CallAgentAudio : AudioProcessingAdapter.ExternalAudioFrameProcessing {

    private const val TAG = "CallAgentAudio"

    const val INPUT_RATE = 16000
    /**
     * Each ring holds 4 s of audio: 64000 samples at 16 kHz. When full, the oldest samples are
     * overwritten, so a reader falling behind loses old audio rather than blocking.
     */
    private val input = ShortRing(INPUT_RATE * 4) // call audio pushed from Dart
    private val mine = ShortRing(INPUT_RATE * 4)  // the call's processed capture, at INPUT_RATE
    /**
     * 192000 samples is 4 s at 48 kHz. At a lower capture rate the same buffer holds more time.
     */
    private val voice = FloatRing(48000 * 4)      // model voice, at the capture rate

    /// The model's voice at INPUT_RATE, kept until [takeRecorded].
    private val recorded = ShortRing(INPUT_RATE * 10)
    @Volatile private var speaking = false
    private var lastVoiceAt = 0L
    @Volatile private var captureRate = 48000

    var onEvent: ((String, Any?) -> Unit)? = null

    internal fun diag(what: String) {
        Log.i(TAG, what)
        onEvent?.invoke("diag", what)
    }

    @Volatile private var firstPush = true
    @Volatile private var firstCapture = true

    private var attachedTo: WeakReference<Any>? = null

    private var adm: JavaAudioDeviceModule? = null
    private var factory: PeerConnectionFactory? = null
    private var peer: PeerConnection? = null
    private var track: AudioTrack? = null
    private var source: AudioSource? = null
    private var events: DataChannel? = null

    /// Little-endian PCM16 mono at INPUT_RATE, as pushed by Dart.
    @Synchronized
    fun push(bytes: ByteArray) {
        if (firstPush) {
            firstPush = false
            diag("push first ${bytes.size}b")
        }
        // An odd trailing byte is dropped, since only whole 16-bit samples are kept.
        val shorts = ShortArray(bytes.size / 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
        input.write(shorts)
    }

    /// Builds the agent connection and returns its local SDP offer.
    /// When [greeting] is given, it is sent as a response.create once the
    /// events channel opens.
    @Synchronized
    fun offer(context: Context, greeting: String? = null): String {
        // Tears down any previous connection first, so repeated offers never leave two modules or
        // peers alive. The recorded ring is cleared here, not in close(), so audio can still be
        // taken after a close.
        close()
        recorded.clear()
        firstPush = true
        firstCapture = true
        firstVoice = true
        // Registers on the call's capture pipeline before the module exists, so the call's capture
        // starts filling `mine` early.
        attachToCall()
        val module = JavaAudioDeviceModule.builder(context)
            .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                override fun onWebRtcAudioRecordInitError(e: String?) { diag("record init error: $e") }
                override fun onWebRtcAudioRecordStartError(c: JavaAudioDeviceModule.AudioRecordStartErrorCode?, e: String?) { diag("record start error $c: $e") }
                override fun onWebRtcAudioRecordError(e: String?) { diag("record error: $e") }
            })
            .setAudioTrackErrorCallback(object : JavaAudioDeviceModule.AudioTrackErrorCallback {
                override fun onWebRtcAudioTrackInitError(e: String?) { diag("playback init error: $e") }
                override fun onWebRtcAudioTrackStartError(c: JavaAudioDeviceModule.AudioTrackStartErrorCode?, e: String?) { diag("playback start error $c: $e") }
                override fun onWebRtcAudioTrackError(e: String?) { diag("playback error: $e") }
            })
            .setAudioRecordStateCallback(object : JavaAudioDeviceModule.AudioRecordStateCallback {
                override fun onWebRtcAudioRecordStart() { diag("record start") }
                override fun onWebRtcAudioRecordStop() { diag("record stop") }
            })
            .setAudioTrackStateCallback(object : JavaAudioDeviceModule.AudioTrackStateCallback {
                override fun onWebRtcAudioTrackStart() { diag("playback start") }
                override fun onWebRtcAudioTrackStop() { diag("playback stop") }
            })
            .setSampleRate(INPUT_RATE)
            .setAudioSource(MediaRecorder.AudioSource.MIC)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            // The recorded buffer is overwritten with the call's audio
            // instead of the module's own microphone data.
            .setAudioBufferCallback { dst, _, _, _, size, ts ->
                fillFromCall(dst, size)
                // The timestamp is passed through unchanged; only the sample contents are
                // replaced.
                ts
            }
            .setPlaybackSamplesReadyCallback { takeVoice(it) }
            .createAudioDeviceModule().also { adm = it }

        val pf = PeerConnectionFactory.builder()
            .setAudioDeviceModule(module)
            .createPeerConnectionFactory().also { factory = it }

        val pc = pf.createPeerConnection(
            PeerConnection.RTCConfiguration(emptyList()).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            },
            Observer
        ) ?: error("peer connection")
        peer = pc

        val src = pf.createAudioSource(MediaConstraints()).also { source = it }
        pf.createAudioTrack("obnoren-call-agent", src).also {
            track = it
            pc.addTrack(it, listOf("obnoren-call-agent"))
        }
        // Events channel to the model; also carries the greeting.
        val ch = pc.createDataChannel("oai-events", DataChannel.Init()).also { events = it }
        // The observer is registered before the offer is created, so the open event cannot be
        // missed.
        if (!greeting.isNullOrBlank()) greetWhenOpen(ch, greeting)

        val offer = await<SessionDescription> { pc.createOffer(SdpCallback(it), MediaConstraints()) }
        await<Unit> { pc.setLocalDescription(SdpCallback(it), offer) }
        return pc.localDescription?.description ?: offer.description
    }

    /// Sends the greeting once, as a response.create with these
    /// instructions, when the channel reports it is open.
    private fun greetWhenOpen(channel: DataChannel, instructions: String) {
        var greeted = false
        channel.registerObserver(object : DataChannel.Observer {
            override fun onStateChange() {
                // The state callback can fire several times; the flag keeps the greeting to a
                // single send.
                if (greeted) return
                val open = try {
                    channel.state() == DataChannel.State.OPEN
                } catch (_: IllegalStateException) { return }
                if (!open) return
                greeted = true
                val json = JSONObject()
                    .put("type", "response.create")
                    .put("response", JSONObject().put("instructions", instructions))
                    .toString()
                val buffer = ByteBuffer.wrap(json.toByteArray(Charsets.UTF_8))
                val sent = try {
                    // The `false` marks the buffer as text rather than binary.
                    channel.send(DataChannel.Buffer(buffer, false))
                } catch (_: IllegalStateException) { false }
                diag("events open, greeting sent=$sent")
            }

            override fun onMessage(buffer: DataChannel.Buffer) = Unit
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
        })
    }

    @Synchronized
    fun answer(sdp: String) {
        val pc = peer ?: error("no agent connection")
        await<Unit> { pc.setRemoteDescription(SdpCallback(it), SessionDescription(SessionDescription.Type.ANSWER, sdp)) }
    }

    @Synchronized
    fun close() {
        // Unregistering first keeps the greeting observer from running on a channel being
        // disposed. Peer and track go before the factory, and the module is released last.
        events?.unregisterObserver()
        events?.dispose(); events = null
        peer?.dispose(); peer = null
        track?.dispose(); track = null
        source?.dispose(); source = null
        factory?.dispose(); factory = null
        adm?.release(); adm = null
        input.clear(); mine.clear(); voice.clear()
        // Emits a final "speaking" false only if it was on.
        setSpeaking(false)
    }

    /// Registers as a capture post-processor on flutter_webrtc's
    /// controller, once per controller.
    private fun attachToCall() {
        val controller = try {
            FlutterWebRTCPlugin.sharedSingleton?.audioProcessingController
        } catch (_: Exception) { null } ?: return
        // Identity check, so a new controller gets the processor added while the same one is never
        // added twice. The weak reference lets a dropped controller be collected.
        if (attachedTo?.get() === controller) return
        controller.capturePostProcessing.addProcessor(this)
        attachedTo = WeakReference(controller)
    }

    private fun fillFromCall(dst: ByteBuffer, size: Int) {
        // `size` is in bytes; 320 bytes gives 160 samples. When a ring is short, the missing
        // samples read as silence.
        val n = size / 2
        if (firstCapture) {
            firstCapture = false
            diag("capture first ${n} samples, queued from call ${input.size()}")
            // What was queued during the handshake is dropped, so the agent hears the call live
            // and both streams start together.
            input.clear(); mine.clear()
        }
        val out = ShortArray(n)
        val own = ShortArray(n)
        input.read(out)
        mine.read(own)
        dst.order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n) {
            // Saturating mix of the pushed call audio and our own capture.
            val sum = out[i] + own[i]
            dst.putShort(i * 2, sum.coerceIn(-32768, 32767).toShort())
        }
    }

    @Volatile private var firstVoice = true

    /// Model audio from playout: downmixed to mono, its level drives the
    /// speaking flag with a 500 ms hold, and it is queued for mixing into
    /// the call's capture and kept for the recording.
    private fun takeVoice(samples: JavaAudioDeviceModule.AudioSamples) {
        val src = ByteBuffer.wrap(samples.data).order(ByteOrder.LITTLE_ENDIAN)
        val channels = samples.channelCount.coerceAtLeast(1)
        // For example, 1920 bytes of stereo gives 480 mono frames. A zero channel count is treated
        // as mono.
        val n = samples.data.size / 2 / channels
        val mono = FloatArray(n)
        var sumSquares = 0.0
        for (i in 0 until n) {
            var v = 0f
            for (c in 0 until channels) v += src.short.toFloat()
            mono[i] = v / channels
            sumSquares += mono[i] * mono[i]
        }
        val rms = if (n > 0) kotlin.math.sqrt(sumSquares / n) else 0.0
        if (firstVoice) { firstVoice = false; diag("model audio first ${n}f @${samples.sampleRate}Hz") }
        val now = System.currentTimeMillis()
        // 300 is on the PCM16 scale. `lastVoiceAt` starts at 0, so speaking is off until the first
        // loud frame. After that it stays on for 500 ms past the last frame above the threshold.
        if (rms > 300) lastVoiceAt = now
        setSpeaking(now - lastVoiceAt < 500)
        // The voice queued for the capture mix is resampled to the current capture rate. The
        // recorded copy is always at 16 kHz.
        voice.write(resample(mono, samples.sampleRate, captureRate))
        val at16 = resample(mono, samples.sampleRate, INPUT_RATE)
        val shorts = ShortArray(at16.size) { at16[it].toInt().coerceIn(-32768, 32767).toShort() }
        recorded.write(shorts)
    }

    /// Drains the model's audio recorded since the last take, as
    /// little-endian PCM16 at INPUT_RATE.
    fun takeRecorded(): ByteArray {
        val taken = recorded.drain()
        val out = ByteBuffer.allocate(taken.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        taken.forEach { out.putShort(it) }
        return out.array()
    }

    private fun setSpeaking(on: Boolean) {
        if (speaking == on) return
        speaking = on
        onEvent?.invoke("speaking", on)
    }

    private fun resample(samples: FloatArray, from: Int, to: Int): FloatArray {
        if (from == to || samples.isEmpty()) return samples
        // Output length scales by to/from; 480 samples from 48000 to 16000 gives 160. The Long
        // product avoids Int overflow on large inputs.
        val n = (samples.size.toLong() * to / from).toInt()
        val out = FloatArray(n)
        for (i in 0 until n) {
            val pos = i.toDouble() * from / to
            val lo = pos.toInt()
            // Linear interpolation. The last sample is reused as its own neighbour at the end.
            val hi = minOf(lo + 1, samples.size - 1)
            val frac = (pos - lo).toFloat()
            out[i] = samples[lo] * (1 - frac) + samples[hi] * frac
        }
        return out
    }

    override fun initialize(sampleRateHz: Int, numChannels: Int) {
        captureRate = sampleRateHz
    }

    /// A rate change drops the queued voice.
    override fun reset(newRate: Int) {
        captureRate = newRate
        // Queued voice is at the old rate, so it is dropped rather than played at the wrong speed.
        voice.clear()
    }

    /// Microphone frames after the capture pipeline: keep a copy for the
    /// agent, then mix whatever the model has said on top.
    override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        if (!buffer.isDirect) return
        // With no agent connection, nothing is queued and the frame is left untouched.
        if (peer == null) return
        // The frame is read as native-order floats on the PCM16 scale, which is why the clamps use
        // ±32768.
        val floats = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
        if (floats.capacity() < numFrames) return
        val raw = FloatArray(numFrames) { floats.get(it) }
        // Our capture, before the voice lands on top.
        val at16 = resample(raw, captureRate, INPUT_RATE)
        // Float-to-Int conversion truncates toward zero.
        mine.write(ShortArray(at16.size) { at16[it].coerceIn(-32768f, 32767f).toInt().toShort() })
        if (voice.size() == 0) return
        val out = FloatArray(numFrames)
        // If fewer than numFrames voice samples are queued, the remainder mixes in as silence.
        voice.read(out)
        for (i in 0 until numFrames) {
            floats.put(i, (floats.get(i) + out[i]).coerceIn(-32768f, 32767f))
        }
    }

    private object Observer : PeerConnection.Observer {
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            Log.i(TAG, "agent connection $state")
            onEvent?.invoke("state", state.name.lowercase())
        }
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidate(candidate: IceCandidate) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
    }

    private class SdpCallback<T>(
        private val done: (Result<T>) -> Unit,
    ) : SdpObserver {
        @Suppress("UNCHECKED_CAST")
        override fun onCreateSuccess(description: SessionDescription) = done(Result.success(description as T))
        @Suppress("UNCHECKED_CAST")
        override fun onSetSuccess() = done(Result.success(Unit as T))
        override fun onCreateFailure(error: String?) = done(Result.failure(IllegalStateException(error ?: "create failed")))
        override fun onSetFailure(error: String?) = done(Result.failure(IllegalStateException(error ?: "set failed")))
    }

    /// The webrtc SDK's own async API, driven to completion synchronously
    /// on the caller's (background) thread with a timeout, so a stuck
    /// handshake surfaces as an error instead of hanging.
    private fun <T> await(start: ((Result<T>) -> Unit) -> Unit): T {
        val latch = CountDownLatch(1)
        var out: Result<T>? = null
        // The result is written before countDown, so it is visible once await returns true.
        start { out = it; latch.countDown() }
        // After 10 s this throws. A late callback may still write `out`, but nothing reads it.
        if (!latch.await(10, TimeUnit.SECONDS)) error("webrtc timeout")
        // An SDP failure rethrows here as IllegalStateException.
        return out!!.getOrThrow()
    }

    /// Fixed-size ring buffer: when full, the oldest samples are
    /// overwritten; reads past the end yield silence.
    private class ShortRing(capacity: Int) {
        private val data = ShortArray(capacity)
        private var head = 0
        private var count = 0

        @Synchronized
        fun write(samples: ShortArray) {
            for (s in samples) {
                data[(head + count) % data.size] = s
                // When full, head advances past the overwritten oldest sample, so count never
                // exceeds capacity.
                if (count < data.size) count++ else head = (head + 1) % data.size
            }
        }

        @Synchronized
        fun read(out: ShortArray) {
            for (i in out.indices) {
                if (count == 0) out[i] = 0
                else {
                    out[i] = data[head]
                    head = (head + 1) % data.size
                    count--
                }
            }
        }

        @Synchronized
        fun size() = count

        @Synchronized
        fun clear() { head = 0; count = 0 }

        @Synchronized
        fun drain(): ShortArray {
            val out = ShortArray(count)
            // Returns the samples oldest first and empties the ring.
            for (i in out.indices) out[i] = data[(head + i) % data.size]
            head = 0; count = 0
            return out
        }
    }

    private class FloatRing(capacity: Int) {
        private val data = FloatArray(capacity)
        private var head = 0
        private var count = 0

        @Synchronized
        fun write(samples: FloatArray) {
            for (s in samples) {
                data[(head + count) % data.size] = s
                if (count < data.size) count++ else head = (head + 1) % data.size
            }
        }

        @Synchronized
        fun size() = count

        @Synchronized
        fun read(out: FloatArray) {
            for (i in out.indices) {
                if (count == 0) out[i] = 0f
                else {
                    out[i] = data[head]
                    head = (head + 1) % data.size
                    count--
                }
            }
        }

        @Synchronized
        fun clear() { head = 0; count = 0 }
    }
}
