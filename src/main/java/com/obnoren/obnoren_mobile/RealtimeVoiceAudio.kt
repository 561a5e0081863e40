/*
 * Runs a two-way PCM voice session: 16-bit mono audio is captured from the microphone and handed
 * to onChunk, and PCM passed to play is written to a streaming AudioTrack. start switches the
 * AudioManager into communication mode and picks an output route, then starts one capture thread
 * and one playback thread. play queues chunks tagged with the current generation. flush and stop
 * bump that generation, so the player drops anything queued or half-written before the bump. stop
 * tears everything down and restore puts back the saved audio mode and routing.
 */
package com.obnoren.obnoren_mobile

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object RealtimeVoiceAudio {
    private const val TAG = "RealtimeVoiceAudio"
    /**
     * Capture is delivered in 40 ms chunks and playback is written in 20 ms slices; at 24000 Hz
     * these are 1920 and 960 bytes.
     */
    private const val CHUNK_MS = 40
    private const val SLICE_MS = 20

    /**
     * Both callbacks run on the capture thread, not on the caller's thread.
     */
    var onChunk: ((ByteArray) -> Unit)? = null
    var onFailure: ((String) -> Unit)? = null

    private val lock = Any()
    /**
     * Each entry pairs the generation current when play was called with its PCM bytes.
     */
    private val queue = LinkedBlockingQueue<Pair<Int, ByteArray>>()
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var echo: AcousticEchoCanceler? = null
    private var noise: NoiseSuppressor? = null
    private var reader: Thread? = null
    private var player: Thread? = null
    private var audio: AudioManager? = null
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeaker = false
    @Volatile private var running = false
    @Volatile private var muted = false
    /**
     * Bumped by flush and stop; playLoop compares each item's tag against it to discard stale
     * audio.
     */
    @Volatile private var generation = 0
    @Volatile private var rate = 24000

    @Synchronized
    fun start(context: Context, sampleRate: Int): Map<String, Any> {
        // Any earlier session is torn down first, so the saved mode and speaker state always come
        // from a fresh AudioManager read.
        stop()
        rate = sampleRate
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio = manager
        // Saved so restore can put them back when the session ends or start fails.
        previousMode = manager.mode
        @Suppress("DEPRECATION")
        previousSpeaker = manager.isSpeakerphoneOn
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        route(manager)

        // Both buffers take at least sampleRate / 5 * 2 bytes, which is 200 ms of 16-bit mono; at
        // 24000 Hz that is 9600 bytes.
        val sourceMinimum = AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        )
        val source = try {
            AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(sourceMinimum, sampleRate / 5 * 2)
            )
        } catch (error: SecurityException) {
            restore()
            throw IllegalStateException("microphone permission denied")
        }
        // A recorder that fails to initialise is released here, and routing is restored before the
        // error reaches the caller.
        if (source.state != AudioRecord.STATE_INITIALIZED) {
            source.release()
            restore()
            throw IllegalStateException("microphone unavailable")
        }
        record = source
        var echoEnabled = false
        if (AcousticEchoCanceler.isAvailable()) {
            val effect = AcousticEchoCanceler.create(source.audioSessionId)
            if (effect != null) {
                effect.enabled = true
                // Reads the flag back, so the result says whether echo cancellation actually
                // turned on, not just whether it was requested.
                echoEnabled = effect.enabled
            }
            echo = effect
        }
        if (NoiseSuppressor.isAvailable()) {
            noise = NoiseSuppressor.create(source.audioSessionId)?.also { it.enabled = true }
        }

        val sinkMinimum = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        )
        val sink = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(maxOf(sinkMinimum, sampleRate / 5 * 2))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        track = sink
        // Set before either thread starts, because both loops exit as soon as they see it false.
        running = true
        muted = false
        sink.play()
        try {
            source.startRecording()
        } catch (error: IllegalStateException) {
            // stop releases the recorder, track and effects and restores routing, so a failed
            // start leaves nothing held.
            stop()
            throw IllegalStateException("microphone busy")
        }
        reader = Thread({ readLoop(source, sampleRate) }, "realtime-voice-mic").also { it.start() }
        player = Thread({ playLoop(sink, sampleRate) }, "realtime-voice-play").also { it.start() }
        Log.i(TAG, "started rate=$sampleRate echo=$echoEnabled")
        // The returned map tells the caller whether echo cancellation is active.
        return mapOf("echo" to echoEnabled)
    }

    fun play(pcm: ByteArray) {
        // Chunks are dropped when no session is running or they are empty.
        if (!running || pcm.isEmpty()) return
        queue.offer(generation to pcm)
    }

    @Synchronized
    fun flush(): Int {
        val output = track ?: return 0
        val played: Int
        // Holding lock keeps playLoop from writing a slice between the generation bump and the
        // track flush.
        synchronized(lock) {
            generation += 1
            queue.clear()
            played = try {
                // The head position is read before flushing, so the caller learns how many frames
                // actually played before playback was cut off.
                val position = output.playbackHeadPosition
                output.pause()
                output.flush()
                output.play()
                position
            } catch (error: IllegalStateException) {
                Log.w(TAG, "flush failed", error)
                0
            }
        }
        return played
    }

    @Synchronized
    fun played(): Int {
        // Returns 0 when there is no track or it is in an invalid state.
        return try { track?.playbackHeadPosition ?: 0 } catch (_: IllegalStateException) { 0 }
    }

    fun mute(value: Boolean) {
        // Capture keeps running while muted; readLoop sends zero-filled chunks instead, so the
        // outgoing stream keeps its timing.
        muted = value
    }

    @Synchronized
    fun stop() {
        // The order matters: the flag and generation change first, interrupts wake any poll or
        // sleep, and stopping the recorder unblocks a pending read. Only then are the threads
        // joined for up to 300 ms each. Calling this with no session running is harmless.
        running = false
        generation += 1
        queue.clear()
        reader?.interrupt()
        player?.interrupt()
        try { record?.stop() } catch (_: IllegalStateException) {}
        try { track?.pause(); track?.flush(); track?.stop() } catch (_: IllegalStateException) {}
        reader?.join(300)
        player?.join(300)
        reader = null
        player = null
        echo?.release()
        noise?.release()
        echo = null
        noise = null
        record?.release()
        track?.release()
        record = null
        track = null
        restore()
    }

    private fun readLoop(source: AudioRecord, sampleRate: Int) {
        // A new buffer is allocated on every pass, so a callback that keeps a chunk never sees it
        // overwritten.
        val bytes = sampleRate * CHUNK_MS / 1000 * 2
        while (running) {
            val buffer = ByteArray(bytes)
            var have = 0
            while (running && have < bytes) {
                val count = source.read(buffer, have, bytes - have)
                if (count < 0) {
                    Log.w(TAG, "read failed $count")
                    // Errors are reported only while the session is running, so a read that fails
                    // because stop halted the recorder stays silent.
                    if (running) onFailure?.invoke("mic_read_$count")
                    return
                }
                // A zero-byte read ends the fill early; a partly filled chunk is still sent, and
                // an empty one causes a 5 ms pause.
                if (count == 0) break
                have += count
            }
            if (!running) return
            if (have == 0) {
                try { Thread.sleep(5) } catch (_: InterruptedException) { return }
                continue
            }
            if (muted) buffer.fill(0)
            // A short chunk is trimmed to the bytes actually read.
            onChunk?.invoke(if (have == bytes) buffer else buffer.copyOf(have))
        }
    }

    private fun playLoop(output: AudioTrack, sampleRate: Int) {
        val slice = sampleRate * SLICE_MS / 1000 * 2
        while (running) {
            val item = try {
                // The 200 ms timeout lets the loop recheck running even when nothing is queued.
                queue.poll(200, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) { return } ?: continue
            val epoch = item.first
            val bytes = item.second
            var offset = 0
            // Non-blocking writes go out one slice at a time, with a 10 ms pause whenever the
            // track does not take the whole item. The generation is checked again under lock, so
            // an item that was current when picked up is dropped mid-way once flush or stop bumps
            // the generation.
            while (running && offset < bytes.size && epoch == generation) {
                val count = minOf(slice, bytes.size - offset)
                synchronized(lock) {
                    if (epoch == generation) {
                        val written = output.write(bytes, offset, count, AudioTrack.WRITE_NON_BLOCKING)
                        if (written > 0) offset += written
                    }
                }
                if (offset < bytes.size && epoch == generation) {
                    try { Thread.sleep(10) } catch (_: InterruptedException) { return }
                }
            }
        }
    }

    private fun route(manager: AudioManager) {
        // On API 31 and later, device types are tried in a fixed order. If none is present or
        // accepted, the system default route is left in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = manager.availableCommunicationDevices
            // Try device types in order of preference until one is accepted.
            for (type in listOf(
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            )) {
                val device = devices.firstOrNull { it.type == type }
                if (device != null && manager.setCommunicationDevice(device)) return
            }
        } else {
            // Before API 31, speakerphone is turned on only when neither a wired headset nor
            // Bluetooth SCO is in use.
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = !manager.isWiredHeadsetOn && !manager.isBluetoothScoOn
        }
    }

    private fun restore() {
        // Clearing audio first makes a second call a no-op, so stop and the failure paths in start
        // can both call it.
        val manager = audio ?: return
        audio = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = previousSpeaker
        }
        manager.mode = previousMode
    }
}
