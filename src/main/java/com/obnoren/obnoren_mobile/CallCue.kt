/*
 * Plays call audio cues through MediaPlayer with voice-communication attributes. Every play builds
 * a player in player() and prepares it asynchronously, then starts it once ready. One-shots are
 * held in the playing set until done() removes and releases them on completion or error. The
 * single ringback loop lives in its own field and is released when ringback() is called again,
 * or by done() on a playback error.
 */
package com.obnoren.obnoren_mobile

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

/**
 * Call audio cues: a looping ringback while connecting, and one-shot tones for
 * agent speech start/end and hang-up. Each play uses a fresh player instance.
 */
object CallCue {

    // Known cues by name. Adding a new tone means dropping the asset in
    // res/raw and adding it here.
    private val known: Map<String, Int> = mapOf(
        "agentOn" to R.raw.call_agent_on,
        "agentOff" to R.raw.call_agent_off,
        "hangup" to R.raw.call_hangup,
    )

    // Strong references to every in-flight one-shot, removed on completion.
    private val playing = mutableSetOf<MediaPlayer>()
    /**
     * At most one ringback loop exists: ringback() clears the old loop first, so calling it with
     * on=true replaces the loop rather than stacking a second one.
     */
    private var ringback: MediaPlayer? = null

    /** Starts or stops the connecting-state ringback loop. */
    @Synchronized
    fun ringback(context: Context, on: Boolean) {
        ringback?.let {
            // The field is emptied before stop(), and a failing stop() is swallowed, so release()
            // still runs.
            ringback = null
            try {
                it.stop()
            } catch (e: Exception) {
            }
            it.release()
        }
        if (!on) return
        ringback = player(context, R.raw.call_ringback, true)
    }

    /** Plays a one-shot cue - fire-and-forget, best-effort. */
    fun play(context: Context, name: String) {
        // Unknown names are ignored, and a player that failed to build is dropped, so play()
        // silently does nothing in either case.
        val resource = known[name] ?: return
        val player = player(context, resource, false) ?: return
        synchronized(playing) { playing.add(player) }
    }

    private fun done(player: MediaPlayer) {
        synchronized(playing) { playing.remove(player) }
        player.release()
    }

    private fun player(context: Context, resource: Int, looping: Boolean): MediaPlayer? {
        var built: MediaPlayer? = null
        return try {
            val player = MediaPlayer().also { built = it }
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            // use() closes the resource descriptor even if setDataSource throws.
            context.resources.openRawResourceFd(resource).use { fd ->
                player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            player.isLooping = looping
            if (!looping) {
                // Only one-shots release themselves on completion; a looping player never
                // completes and is released through ringback() (or by done() on an error).
                player.setOnCompletionListener { done(it) }
            }
            player.setOnErrorListener { mp, _, _ ->
                done(mp)
                true
            }
            // Playback starts only after asynchronous preparation ends, so this call returns
            // before any audio is loaded.
            player.setOnPreparedListener { it.start() }
            player.prepareAsync()
            player
        } catch (e: Exception) {
            // Any failure while building or preparing releases the player and yields null, and the
            // cue is skipped.
            built?.release()
            null
        }
    }
}
