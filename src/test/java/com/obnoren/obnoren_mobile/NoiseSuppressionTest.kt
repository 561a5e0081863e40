package com.obnoren.obnoren_mobile

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlin.random.Random

// The plain runner suffices: Robolectric instruments only framework packages, so the app's
// CallNoiseSuppressor really loads obnoren_denoise (java.library.path) into the shared sandbox's
// class loader and its native methods bind to it. Quieter output proves the native code ran.
@RunWith(RobolectricTestRunner::class)
class NoiseSuppressionTest {
    @Test
    fun noiseSuppressionQuietsSteadyNoiseInTheCaptureChain() {
        val activity = launch().get()
        assertEquals(true, activity.call("call_service", "noiseSuppression", true).value)
        // The test plays the call's microphone: 48 kHz mono, 480-frame blocks of PCM16-scale floats.
        val chain = FlutterWebRTCPlugin.sharedSingleton!!.audioProcessingController.capturePostProcessing
        chain.initialize(48000, 1)
        val random = Random(7)
        val block = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder())
        fun rms(v: FloatArray) = sqrt(v.sumOf { it.toDouble() * it } / v.size)
        fun feed(): Pair<FloatArray, FloatArray> {
            val input = FloatArray(480) { random.nextFloat() * 6000f - 3000f }
            block.clear(); block.asFloatBuffer().put(input)
            chain.process(1, 480, block)
            val output = FloatArray(480).also { block.asFloatBuffer().get(it) }
            return input to output
        }
        repeat(300) { feed() } // three seconds for the noise estimate to settle
        val settled = List(100) { feed() }
        val inputLevel = settled.sumOf { rms(it.first) } / settled.size
        val outputLevel = settled.sumOf { rms(it.second) } / settled.size
        assertTrue("in $inputLevel out $outputLevel", outputLevel < inputLevel / 4)

        assertEquals(true, activity.call("call_service", "noiseSuppression", false).value)
        val (input, output) = feed()
        assertArrayEquals(input, output, 0f)
    }
}
