/*
 * Exercises the realtime_voice channel end to end. start switches the audio mode to communication
 * and streams microphone chunks to Dart as mic calls, and mute turns those chunks to zeros. play
 * queues PCM for AudioTrack, played counts its progress, and flush reports and resets that count.
 * stop restores the normal mode and ends the mic stream. The fake AudioRecord source and the
 * AudioTrack listener are static Robolectric hooks, so clear removes both after each test.
 */
package com.obnoren.obnoren_mobile

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class RealtimeVoiceTest {
    /**
     * Guarded by its own lock because the listener writes from the audio thread while the test
     * reads.
     */
    private val written = ByteArrayOutputStream()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        synchronized(written) { written.write(data) }
    }

    @After
    fun clear() {
        ShadowAudioRecord.clearSource()
        ShadowAudioTrack.removeAudioDataListener(listener)
    }

    @Test
    fun realtimeVoiceStreamsMicAndPlaysQueuedAudio() {
        // The microphone hears a steady 0x07 pattern, 20 ms per read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                try { Thread.sleep(20) } catch (_: InterruptedException) { return 0 }
                // 640 bytes are 20 ms of 16 kHz mono 16-bit audio; returning 0 on interrupt lets
                // the reading thread wind down.
                val n = minOf(size, 640)
                data.fill(7, offset, offset + n)
                return n
            }
        })
        ShadowAudioTrack.addAudioDataListener(listener)
        val activity = launch().get()
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val events = activity.listen("realtime_voice")
        fun mics() = synchronized(events) { events.filter { it.method == "mic" }.map { it.arguments as ByteArray } }

        val started = activity.call("realtime_voice", "start", mapOf("rate" to 16000)).value as Map<*, *>
        assertTrue(started["echo"] is Boolean)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        idleUntil { mics().isNotEmpty() }
        // The first chunk is 1280 bytes, two 640-byte reads, which is 40 ms at 16 kHz.
        assertTrue(mics().first().let { it.size == 1280 && it.all { b -> b == 7.toByte() } }) // 40 ms
        activity.call("realtime_voice", "mute", true)
        // Chunks already in flight may still carry sound, so the test waits until the latest chunk
        // is all zeros.
        idleUntil { mics().last().all { it == 0.toByte() } }

        // 3200 bytes of 16-bit audio are 1600 frames; played reaches 1600 once all of it has been
        // written.
        activity.call("realtime_voice", "play", ByteArray(3200) { 1 })
        idleUntil { activity.call("realtime_voice", "played").value == 1600 }
        assertEquals(3200, synchronized(written) { written.toByteArray() }.count { it == 1.toByte() })
        // flush answers the 1600 frames played and resets the count to 0.
        assertEquals(1600, activity.call("realtime_voice", "flush").value)
        assertEquals(0, activity.call("realtime_voice", "played").value)

        assertNull(activity.call("realtime_voice", "stop").error)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        shadowOf(Looper.getMainLooper()).idle()
        // The chunk count stays the same across 100 ms with the looper idled before and after, so
        // no mic data follows stop.
        val heard = mics().size
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(heard, mics().size)
    }
}
