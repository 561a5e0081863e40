/*
 * Exercises the mux, compose and poster methods of video_frame on Robolectric's shadow media
 * classes. clip registers tracks of fixed bytes for a file path, so the output bytes show which
 * samples the muxer wrote. Mux keeps the video bytes and keeps the audio only when its shifted
 * time still falls inside the video. Compose encodes frames over the joined timeline of its inputs
 * and appends the audio. Poster answers a scaled JPEG of the middle frame. Bad arguments or
 * missing tracks give mux_failed or compose_failed, with a reason code in the value.
 */
package com.obnoren.obnoren_mobile

import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class VideoFrameTest {
    private val dir = Files.createTempDirectory("video").toFile()

    /** A clip known to Robolectric's MediaExtractor, each track one sample of its bytes. */
    private fun clip(name: String, vararg tracks: Pair<MediaFormat, ByteArray>): String {
        // The file must exist; the extractor reads the tracks registered for its path, not this
        // byte.
        val path = File(dir, name).apply { writeBytes(byteArrayOf(0)) }.path
        tracks.forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), it.first, it.second) }
        return path
    }

    /**
     * A 640x360 video of the given length whose one sample is 700 bytes of "v"; the pair is both
     * the track and the bytes mux is expected to copy.
     */
    private fun video(durationUs: Long) = MediaFormat.createVideoFormat("video/avc", 640, 360)
        .apply { setLong(MediaFormat.KEY_DURATION, durationUs) } to ByteArray(700) { 'v'.code.toByte() }

    private fun audio(bytes: ByteArray) = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1) to bytes

    @Test
    fun muxKeepsVideoAndShiftsAndCutsAudio() {
        val activity = launch().get()
        // Only the bytes are kept, to compare with the head of each output.
        val (_, videoBytes) = video(1_000_000)
        val v = clip("v.mp4", video(1_000_000))
        val a = clip("a.m4a", audio(ByteArray(300) { 'a'.code.toByte() }))
        // Every sample of Robolectric's extractor sits at 0 µs, the video's last frame time.
        for ((offsetMs, audioKept) in listOf(0 to true, 500 to false, -500 to false)) {
            val out = File(dir, "out$offsetMs.mp4").path
            val answer = activity.call("video_frame", "mux",
                mapOf("video" to v, "audio" to a, "offsetMs" to offsetMs, "out" to out))
            assertEquals(out, answer.value)
            val written = File(out).readBytes()
            // The video's bytes come first in the output, unchanged.
            assertArrayEquals(videoBytes, written.copyOf(videoBytes.size))
            // Expected size is 700 video bytes, plus the 300 audio bytes only when the audio was
            // kept.
            assertEquals("offset $offsetMs", videoBytes.size + if (audioKept) 300 else 0, written.size)
        }
    }

    @Test
    fun composeLaysInputsOnOneTimeline() {
        val activity = launch().get()
        // The encoder gives one byte "E" per frame it is fed.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1024, 16) { _, out -> out.put('E'.code.toByte()) })
        val screen = clip("screen.mp4", video(1_000_000))
        // Both clips last one second and the camera starts at 500 ms, so the timeline ends at 1.5
        // s.
        val camera = clip("camera.mp4", video(1_000_000))
        val sound = ByteArray(100) { 's'.code.toByte() }
        val out = File(dir, "composed.mp4").path
        // The third input names a missing file; it is expected to be skipped rather than fail the
        // call.
        val answer = activity.call("video_frame", "compose", mapOf(
            "videos" to listOf(
                mapOf("path" to screen, "offsetMs" to 0, "screen" to true),
                mapOf("path" to camera, "offsetMs" to 500),
                mapOf("path" to File(dir, "gone.mp4").path),
            ),
            "audio" to clip("sound.m4a", audio(sound)),
            "out" to out,
        ))
        assertEquals(out, answer.value)
        // 0 to 1.5 s in 100 ms steps is 16 frames, plus the end-of-stream buffer; then the audio.
        assertEquals("E".repeat(17) + "s".repeat(100), String(File(out).readBytes()))
    }

    @Test
    fun posterIsScaledJpegOfMidFrame() {
        val activity = launch().get()
        val path = File(dir, "clip.mp4").path
        // Duration is 1200 ms and the only frame sits at 600 000 µs, half of it, so a poster comes
        // back only if the middle frame is asked for.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1200")
        ShadowMediaMetadataRetriever.addFrame(path, 600_000L, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
        val poster = activity.call("video_frame", "poster", mapOf("path" to path)).value as Map<*, *>
        // 1920x1080 scaled to 480x270, a quarter on each side.
        assertEquals(480, poster["width"])
        assertEquals(270, poster["height"])
        val jpeg = Base64.decode(poster["data"] as String, Base64.NO_WRAP)
        // Every JPEG starts with the bytes FF D8.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        // A path with no metadata answers null, not an error.
        assertNull(activity.call("video_frame", "poster", mapOf("path" to File(dir, "none.mp4").path)).value)
    }

    @Test
    fun missingArgumentsAndTracksAreFailures() {
        val activity = launch().get()
        val v = clip("v.mp4", video(1_000_000))
        val out = File(dir, "x.mp4").path
        fun failure(method: String, args: Map<String, Any?>) =
            activity.call("video_frame", method, args).let { it.error to it.value }
        // Without audio, mux fails with bad_args.
        assertEquals("mux_failed" to "bad_args", failure("mux", mapOf("video" to v, "out" to out)))
        // The video clip passed as audio has no audio track.
        assertEquals("mux_failed" to "no_audio_track", failure("mux", mapOf("video" to v, "audio" to v, "out" to out)))
        // A video entry without a path is bad_args.
        assertEquals("compose_failed" to "bad_args", failure("compose", mapOf("videos" to listOf(mapOf("offsetMs" to 0)), "out" to out)))
        // A path with no registered tracks gives no_video.
        assertEquals("compose_failed" to "no_video", failure("compose", mapOf("videos" to listOf(mapOf("path" to out)), "out" to out)))
    }
}
