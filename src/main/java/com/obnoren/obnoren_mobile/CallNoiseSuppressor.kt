/*
 * Adds itself to the flutter_webrtc capture post-processing chain through attach(), after which
 * WebRTC drives initialize, reset and process. The native denoise state is created lazily in
 * process() on the first qualifying buffer and destroyed in reset(), both under the object lock.
 * The enabled flag bypasses processing without detaching.
 */
package com.obnoren.obnoren_mobile

import android.util.Log
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import java.lang.ref.WeakReference
import java.nio.ByteBuffer

/**
 * Capture-side noise suppression for calls: a WebRTC capture post-processor
 * that runs 480-frame blocks of the microphone signal through the native
 * `obnoren_denoise` library.
 */
object CallNoiseSuppressor : AudioProcessingAdapter.ExternalAudioFrameProcessing {

    private const val TAG = "CallNoiseSuppressor"

    /** Runtime kill switch; the processor stays attached either way. */
    @Volatile
    var enabled: Boolean = true

    /**
     * Evaluated once when the object initialises; if the library fails to load, attach() always
     * returns false and nothing is processed.
     */
    private val loaded: Boolean = runCatching { System.loadLibrary("obnoren_denoise") }
        .onFailure { Log.w(TAG, "native library unavailable: ${it.javaClass.simpleName}") }
        .isSuccess

    /**
     * Native handle where 0 means no state; every use checks it under the object lock.
     */
    private var state: Long = 0

    // Diagnostics: the frame format the capture path hands us is logged once.
    private var reported = false

    // Controller the processor was last added to, so re-attaching to the same
    // controller instance is a no-op.
    private var attachedTo: WeakReference<Any>? = null

    /** Adds this processor to the flutter_webrtc capture post-processing chain. */
    @Synchronized
    fun attach(): Boolean {
        if (!loaded) return false
        // Any exception while reading the controller, or a missing plugin singleton, makes
        // attach() return false.
        val controller = try {
            FlutterWebRTCPlugin.sharedSingleton?.audioProcessingController
        } catch (e: Exception) {
            null
        } ?: return false
        // Identity comparison through a weak reference: a collected controller reads as null, so a
        // new controller gets the processor added.
        if (attachedTo?.get() === controller) return true  // already on it
        controller.capturePostProcessing.addProcessor(this)
        attachedTo = WeakReference(controller)
        return true
    }

    override fun initialize(sampleRateHz: Int, numChannels: Int) {
        Log.i(TAG, "capture processing $sampleRateHz Hz \u00d7 $numChannels")
    }

    override fun reset(newRate: Int) {
        synchronized(this) {
            // After destroy, the next qualifying process() call builds fresh state, so a rate
            // change starts from scratch.
            if (state != 0L) nativeDestroy(state)
            state = 0
        }
    }

    override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        if (!reported) {
            reported = true
            Log.i(TAG, "frames $numFrames, bands $numBands, direct ${buffer.isDirect}")
        }
        // Example: a 480-frame direct buffer is handed to native code, while a 441-frame block or
        // a heap buffer passes through unchanged.
        if (!enabled || numFrames != FRAMES_48K || !buffer.isDirect) return
        synchronized(this) {
            if (state == 0L) state = nativeCreate()
            if (state != 0L) nativeProcess(state, buffer, numFrames)
        }
    }

    /**
     * 480 frames is 10 ms at 48 kHz.
     */
    private const val FRAMES_48K = 480

    @JvmStatic private external fun nativeCreate(): Long
    @JvmStatic private external fun nativeDestroy(state: Long)
    @JvmStatic private external fun nativeProcess(state: Long, buffer: ByteBuffer, frames: Int): Boolean
}
