/*
 * Drives the video_compress channel over Robolectric's shadow MediaExtractor and MediaCodec. A
 * clip with one video and one audio track is registered for a real file path, and a fake AVC
 * encoder emits one byte per frame, so the bytes in the output file show what the muxer received.
 * A missing input answers success with null and writes nothing, while a call without output
 * answers notImplemented.
 */
package com.obnoren.obnoren_mobile

import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class VideoCompressTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own directory.
     */
    private val dir = Files.createTempDirectory("compress").toFile()

    @Test
    fun compressAnswersOutputWrittenByMuxer() {
        val activity = launch().get()
        // The device's AVC encoder gives one byte "E" per frame; the clip has video and audio.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1024, 16) { _, out -> out.put('E'.code.toByte()) })
        // The file must exist, as the missing-input test shows; its tracks come from the shadow
        // extractor registered for its path.
        val input = File(dir, "in.mp4").apply { writeBytes(byteArrayOf(0)) }.path
        val source = DataSource.toDataSource(input)
        // A 300 ms video track; its 2000 sample bytes never reach the output, only the encoder's
        // bytes do.
        ShadowMediaExtractor.addTrack(source,
            MediaFormat.createVideoFormat("video/avc", 1920, 1080).apply { setLong(MediaFormat.KEY_DURATION, 300_000) },
            ByteArray(2000) { 'v'.code.toByte() })
        // The audio track's 50 bytes are expected to be copied unchanged after the video.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2),
            ByteArray(50) { 'a'.code.toByte() })
        val output = File(dir, "out.mp4").path
        val answer = activity.call("video_compress", "compress", mapOf("input" to input, "output" to output))
        assertEquals(output, answer.value)
        // Frames at 0, 100, 200 and 300 ms, the end-of-stream buffer, then the clip's own audio.
        assertEquals("E".repeat(5) + "a".repeat(50), String(File(output).readBytes()))
    }

    @Test
    fun missingInputAnswersNullAndMissingPathIsNotImplemented() {
        val activity = launch().get()
        val output = File(dir, "out.mp4").path
        val missing = activity.call("video_compress", "compress",
            mapOf("input" to File(dir, "missing.mp4").path, "output" to output))
        assertTrue(missing.done && !missing.notImplemented && missing.error == null)
        assertNull(missing.value)
        assertFalse(File(output).exists())
        // Without output the call answers notImplemented, not an error.
        assertTrue(activity.call("video_compress", "compress", mapOf("input" to output)).notImplemented)
    }
}
