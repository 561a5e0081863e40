package com.obnoren.obnoren_mobile

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

internal object VideoFrame {
    /**
     * Largest JPEG accepted before Base64 encoding. QUALITIES are tried from highest to lowest and
     * the first that fits wins; if none fits, poster returns null.
     */
    private const val MAX_BYTES = 60_000
    
    private val QUALITIES =
        intArrayOf(70, 55, 40)
    private const val MAX_SIDE = 480

    // Извлекает кадр как JPEG (постер). Любая ошибка -> null.
    fun poster(path: String): Map<String, Any?>? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val durationMs = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION,
            )?.toLongOrNull() ?: 0L
            // Кадр у середины ролика, но не позже 1 с.
            val timeUs = minOf(1_000_000L, durationMs * 500L)
            // durationMs * 500 is half the duration in microseconds. For example, 1 200 ms gives
            // 600 000 µs, and 10 s is capped at 1 000 000. A missing duration gives 0, the first
            // frame. CLOSEST_SYNC returns a nearby key frame, not the exact time.
            val raw = retriever.getFrameAtTime(
                timeUs,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: return null
            // Shrinks only, so the longer side is at most MAX_SIDE. For example, 1920x1080 gives
            // 0.25, so 480x270. The 1 in maxOf avoids dividing by zero.
            val scale = minOf(
                1.0,
                MAX_SIDE.toDouble() / maxOf(raw.width, raw.height, 1),
            )
            // At least 1 pixel per side, so createScaledBitmap never gets a zero size.
            val w = maxOf(1, (raw.width * scale).toInt())
            val h = maxOf(1, (raw.height * scale).toInt())
            val bmp = if (scale < 1.0) {
                Bitmap.createScaledBitmap(raw, w, h, true)
            } else {
                raw
            }
            try {
                for (quality in QUALITIES) {
                    val out = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
                    val bytes = out.toByteArray()
                    if (bytes.size <= MAX_BYTES) {
                        return mapOf(
                            "data" to Base64.encodeToString(
                                bytes,
                                Base64.NO_WRAP,
                            ),
                            "width" to w,
                            "height" to h,
                        )
                    }
                }
                null
            } finally {
                if (bmp !== raw) bmp.recycle()
                raw.recycle()
            }
        } catch (e: Exception) {
            null
        } finally {
            // Runs on every exit, including the early null return when no frame is found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ResourceCloser.close(retriever)
            } else {
                retriever.release()
            }
        }
    }

    // Видео- и аудиотрек -> один mp4 без перекодирования.
    fun mux(
        video: String,
        audio: String,
        offsetMs: Long,
        out: String,
    ): String? {
        // Created before try so finally always releases them. muxer stays null if the failure
        // comes before it exists.
        val videoEx = MediaExtractor()
        val audioEx = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            videoEx.setDataSource(video)
            audioEx.setDataSource(audio)
            // The result is an error text, and null means success. Early returns still run
            // finally.
            val videoTrack = trackOf(videoEx, "video/")
                ?: return "no_video_track"
            val audioTrack = trackOf(audioEx, "audio/")
                ?: return "no_audio_track"

            videoEx.selectTrack(videoTrack)
            audioEx.selectTrack(audioTrack)
            muxer = MediaMuxer(
                out,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
            )
            // Both tracks must be added before start().
            val dstVideo = muxer.addTrack(
                videoEx.getTrackFormat(videoTrack),
            )
            val dstAudio = muxer.addTrack(
                audioEx.getTrackFormat(audioTrack),
            )
            muxer.start()

            // For example, offsetMs 1500 makes the audio sample at 1 500 000 µs land at 0 in the
            // output.
            val offsetUs = offsetMs * 1000L
            // A previous-sync seek can land before the offset; those samples get a negative t and
            // are skipped below.
            if (offsetMs > 0) {
                audioEx.seekTo(
                    offsetUs,
                    MediaExtractor.SEEK_TO_PREVIOUS_SYNC,
                )
            }
            // Время последнего видео-сэмпла: аудио после него отрезается.
            var videoEndUs = 0L

            // One buffer is reused for every sample of both tracks, because each sample is written
            // before the next read.
            val buffer = ByteBuffer.allocate(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()

            // All video is copied first so that videoEndUs is known before the audio is trimmed.
            while (true) {
                val size = videoEx.readSampleData(buffer, 0)
                if (size < 0) break
                info.set(
                    0,
                    size,
                    videoEx.sampleTime,
                    keyFlag(videoEx),
                )
                videoEndUs = info.presentationTimeUs
                muxer.writeSampleData(dstVideo, buffer, info)
                videoEx.advance()
            }

            while (true) {
                val size = audioEx.readSampleData(buffer, 0)
                if (size < 0) break
                val t = audioEx.sampleTime - offsetUs
                // Strict >, so an audio sample at exactly the last video time is kept.
                if (t > videoEndUs) break // хвост аудио дольше видео
                if (t < 0) {
                    audioEx.advance()
                    continue // ведущий сэмпл до нуля клипа
                }
                info.set(0, size, t, keyFlag(audioEx))
                muxer.writeSampleData(dstAudio, buffer, info)
                audioEx.advance()
            }

            muxer.stop()
            return null
        } catch (e: Exception) {
            // A partial file is removed. The message is cut to 200 characters.
            File(out).delete()
            return (e.javaClass.simpleName + ": " + (e.message ?: ""))
                .take(200)
        } finally {
            // A failing release is swallowed so that the extractors below are still released.
            muxer?.let {
                try {
                    it.release()
                } catch (_: Exception) {
                }
            }
            videoEx.release()
            audioEx.release()
        }
    }

    /**
     * Only the sync flag is carried over, as the muxer's key-frame flag.
     */
    private fun keyFlag(extractor: MediaExtractor) =
        if (extractor.sampleFlags and
            MediaExtractor.SAMPLE_FLAG_SYNC != 0
        ) {
            MediaCodec.BUFFER_FLAG_KEY_FRAME
        } else {
            0
        }

    /**
     * Index of the first track whose MIME starts with prefix, or null if none does.
     */
    private fun trackOf(
        extractor: MediaExtractor,
        prefix: String,
    ): Int? {
        for (i in 0 until extractor.trackCount) {
            val mime =
                extractor.getTrackFormat(i)
                    .getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith(prefix) == true) return i
        }
        return null
    }
}
