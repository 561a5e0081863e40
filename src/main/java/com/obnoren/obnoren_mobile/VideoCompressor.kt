package com.obnoren.obnoren_mobile

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Re-encodes one video into a smaller mp4 through [VideoComposer]: a single input at offset 0,
 * scaled into its 960x540 AVC output, with the input's own audio track.
 */
object VideoCompressor {
    private val main = Handler(Looper.getMainLooper())

    /** [done] runs on the main thread with the output path, or null when compression failed. */
    fun compress(context: Context, input: String, output: String, done: (String?) -> Unit) {
        Thread({
            // compose answers null on success and an error string otherwise.
            val written = try {
                VideoComposer.compose(listOf(VideoComposer.Input(input, 0L, false)), input, output) == null
            } catch (e: Exception) {
                false
            }
            main.post { done(if (written) output else null) }
        }, "video-compress").start()
    }
}
