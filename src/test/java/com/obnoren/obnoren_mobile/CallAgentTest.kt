package com.obnoren.obnoren_mobile

import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class CallAgentTest {
    private val answerSdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"

    private fun List<MethodCall>.has(method: String, value: Any?) =
        synchronized(this) { any { it.method == method && it.arguments == value } }

    @Test
    fun agentConnectsGreetsAndPlaysPushedAudioBack() {
        val activity = launch().get()
        val events = activity.listen("call_agent")
        val offer = activity.call("call_agent", "offer", mapOf("greeting" to "Say hello")).value as String
        assertTrue(offer, offer.startsWith("v=0") && "m=audio" in offer && "m=application" in offer)
        // Call audio pushed during the handshake is stale once the agent starts listening.
        val early = ByteArray(8000) { if (it % 2 == 1) 0x30 else 0 }
        activity.call("call_agent", "push", early)
        assertNull(activity.call("call_agent", "answer", answerSdp).error)
        idleUntil { events.has("state", "connected") }
        idleUntil { events.has("diag", "events open, greeting sent=true") }
        idleUntil { synchronized(events) { events.any { "capture first" in "${it.arguments}" } } }

        // Half a second of a loud 440 Hz tone, 16 kHz PCM16 little-endian.
        val tone = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN)
        repeat(8000) { tone.putShort((8000 * sin(it * 2 * PI * 440 / 16000)).toInt().toShort()) }
        activity.call("call_agent", "push", tone.array())
        idleUntil { events.has("speaking", true) }
        idleUntil { events.has("speaking", false) } // 500 ms after the tone has played out
        assertEquals(listOf(true, false), synchronized(events) { events.filter { it.method == "speaking" }.map { it.arguments } })
        val voice = activity.call("call_agent", "takeVoice").value as ByteArray
        assertTrue(String(voice, Charsets.ISO_8859_1).contains(String(tone.array(), Charsets.ISO_8859_1)))
        assertTrue(!String(voice, Charsets.ISO_8859_1).contains(String(early, Charsets.ISO_8859_1)))

        assertNull(activity.call("call_agent", "close").error)
        activity.call("call_agent", "takeVoice")
        Thread.sleep(100)
        assertEquals(0, (activity.call("call_agent", "takeVoice").value as ByteArray).size)
        assertEquals("call_agent_failed", activity.call("call_agent", "answer", answerSdp).error)
    }

    @Test
    fun answerFailsWithoutConnectionOrSdp() {
        val activity = launch().get()
        activity.call("call_agent", "close")
        assertEquals("call_agent_failed", activity.call("call_agent", "answer", answerSdp).error)
        activity.call("call_agent", "offer", emptyMap<String, Any>())
        assertEquals("call_agent_failed", activity.call("call_agent", "answer", "hello").error)
        assertEquals("call_agent_failed", activity.call("call_agent", "answer", 42).error)
        activity.call("call_agent", "close")
    }
}
