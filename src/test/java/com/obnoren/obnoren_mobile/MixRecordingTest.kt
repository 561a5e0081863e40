/*
 * Tests mixRecording on the call_service channel, which places WAV pieces on a timeline by startMs
 * and writes the result as .ogg. The Opus encoder is replaced by a Robolectric codec that copies
 * input to output, so the output can be read back as 16-bit samples. The wav helper writes pieces
 * at constant levels, and the expected levels trace each rule: later overlapping audio is dropped,
 * gaps are silent, and pieces sharing a start are summed. The second test checks that malformed
 * pieces or a missing out are refused with bad_args.
 */
package com.obnoren.obnoren_mobile

import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MixRecordingTest {
    /** A 16 kHz mono PCM16 WAV of [ms] milliseconds at the constant level [value]. */
    private fun wav(dir: File, name: String, ms: Int, value: Short): String {
        // At 16 kHz mono 16-bit, one millisecond is 16 samples or 32 bytes, placed after the
        // 44-byte header; a 100 ms piece is 3200 bytes, or 1600 samples.
        val pcm = ByteBuffer.allocate(44 + ms * 32).order(ByteOrder.LITTLE_ENDIAN)
        // Header fields in order: RIFF size 36 plus the data size, fmt chunk size 16, PCM format
        // 1, one channel, 16000 Hz, byte rate 32000, block align 2, 16 bits, then the data size.
        pcm.put("RIFF".toByteArray()).putInt(36 + ms * 32).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2)
            .putShort(16).put("data".toByteArray()).putInt(ms * 32)
        repeat(ms * 16) { pcm.putShort(value) }
        return File(dir, name).apply { writeBytes(pcm.array()) }.path
    }

    @Test
    fun piecesLandAtTheirOffsetsWithSilenceBetweenAndSharedStartsSummed() {
        // The device's Opus encoder stands here as a pass-through, so the muxed file holds the PCM.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS,
            ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        val activity = launch().get()
        val dir = activity.cacheDir
        // Builds the map Dart sends for each piece: a WAV path and a startMs.
        val piece = { name: String, startMs: Int, ms: Int, value: Short ->
            mapOf("path" to wav(dir, name, ms, value), "startMs" to startMs)
        }
        val pieces = listOf(
            piece("a.wav", 0, 100, 1000),
            piece("b.wav", 50, 100, 3000), // its first 50 ms overlap a and are dropped
            piece("c.wav", 300, 100, 2000),
            piece("d.wav", 300, 50, 500), // shares c's start: summed
        )
        val base = File(dir, "mix").path
        val answer = activity.call("call_service", "mixRecording", mapOf("out" to base, "pieces" to pieces))
        val reply = answer.value as Map<*, *>
        assertEquals("$base.ogg", reply["path"])
        // The duration is 400 ms because c starts at 300 and lasts 100.
        assertEquals(400L, reply["durationMs"])

        val out = ByteBuffer.wrap(File("$base.ogg").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
        val samples = ShortArray(out.remaining()).also { out.get(it) }
        // The index is ms times 16. a covers 0–99 ms, samples 0–1599 at 1000. b's kept part,
        // 100–149 ms, gives 1600–2399 at 3000. 150–299 ms is silent. c and d share 300–349 ms,
        // giving 2000 + 500 = 2500. c alone covers 350–399 ms, samples 5600–6399 at 2000.
        val levels = listOf(0 to 1000, 1599 to 1000, 1600 to 3000, 2399 to 3000, 2400 to 0,
            4799 to 0, 4800 to 2500, 5599 to 2500, 5600 to 2000, 6399 to 2000)
        assertEquals(6400, samples.size)
        // Each listed index must match its level to within 1.
        for ((at, level) in levels) assertEquals("sample $at", level.toDouble(), samples[at].toDouble(), 1.0)
    }

    @Test
    fun piecesThatAreAllDroppedAnswerBadArgs() {
        val activity = launch().get()
        // The entries lack a startMs, lack a path, or are not a map, so every piece is dropped and
        // the call fails with bad_args; a valid piece with no out fails the same way.
        val dropped = listOf(mapOf("path" to "x.wav"), mapOf("startMs" to 0), "x.wav")
        val out = File(activity.cacheDir, "mix").path
        assertEquals("bad_args",
            activity.call("call_service", "mixRecording", mapOf("out" to out, "pieces" to dropped)).error)
        assertEquals("bad_args", activity.call("call_service", "mixRecording",
            mapOf("pieces" to listOf(mapOf("path" to "x.wav", "startMs" to 0)))).error)
    }
}
