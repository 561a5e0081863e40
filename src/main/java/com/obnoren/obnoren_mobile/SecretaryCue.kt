/*
 * Builds a 0.34-second mono clip in memory and plays it through a static AudioTrack on a new
 * thread, so the caller never blocks. At 22050 Hz this is 7497 samples holding two 0.2-second
 * tones. The first tone starts at sample 0 and the second at sample 2646, so they overlap between
 * samples 2646 and 4410. The thread sleeps 800 ms to let the clip finish before releasing the
 * track.
 */
package com.obnoren.obnoren_mobile

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/// Plays a short two-note chime on a background thread.
object SecretaryCue {
    private const val RATE = 22050

    fun play() {
        Thread {
            try {
                val samples = notes()
                val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                val format = AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
                val track = AudioTrack.Builder()
                    .setAudioAttributes(attributes)
                    .setAudioFormat(format)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(samples.size * 2)
                    .build()
                track.write(samples, 0, samples.size)
                track.play()
                Thread.sleep(800)
                track.release()
            } catch (error: Exception) {
                // Failures to play the cue are ignored.
            }
        }.start()
    }

    private fun notes(): ShortArray {
        val span = (RATE * 0.34).toInt()
        val out = ShortArray(span)
        for ((onset, frequency) in listOf(0.0 to 523.0, 0.12 to 659.0)) {
            val start = (onset * RATE).toInt()
            // Each note lasts 4410 samples; the second ends at sample 7056, inside the 7497-sample
            // span, so the bounds check is only a guard.
            val length = (RATE * 0.2).toInt()
            for (sample in 0 until length) {
                val at = start + sample
                if (at >= out.size) {
                    break
                }
                val seconds = sample.toDouble() / RATE
                // Rises with a 4 ms time constant and decays with a 50 ms one, so each note starts
                // without a click and fades quickly.
                val envelope = (1 - exp(-seconds / 0.004)) * exp(-seconds / 0.05)
                val wave = sin(2 * PI * frequency * seconds)
                // Notes are added onto what is already in the buffer, and the sum is clamped to
                // the 16-bit range where they overlap.
                val value = (out[at] + 6500 * envelope * wave).toInt()
                out[at] = value.coerceIn(-32768, 32767).toShort()
            }
        }
        return out
    }
}
