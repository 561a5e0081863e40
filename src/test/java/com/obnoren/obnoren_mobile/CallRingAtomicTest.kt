package com.obnoren.obnoren_mobile

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallRingAtomicTest {
    private fun nonce(c: Char) = c.toString().repeat(22)

    private fun MainActivity.ring(method: String, vararg args: Pair<String, Any?>) =
        call("call_ring_atomic", method, mapOf("room" to "r", "company" to false, *args))

    private fun record(room: String, at: Long) =
        JSONObject().put("room", room).put("company", false).put("at", at).toString()

    @Test
    fun legacyRecordIsImported() {
        val activity = launch().get()
        val legacy = mapOf("obnoren.call_ring.v1.${nonce('L')}" to record("r", System.currentTimeMillis()))
        assertEquals(true, activity.ring("current", "nonce" to nonce('L'), "legacyRecords" to legacy).value)
        assertEquals(true, activity.ring("current", "nonce" to nonce('L')).value)
    }

    @Test
    fun ringRulesHold() {
        val activity = launch().get()
        val now = System.currentTimeMillis()
        assertEquals(nonce('a'), activity.ring("issue", "nonce" to nonce('a'), "at" to now).value)
        assertEquals("answered", activity.ring("spend", "nonce" to nonce('a')).value)
        assertEquals("handled", activity.ring("spend", "nonce" to nonce('a')).value)
        assertEquals("unknown", activity.ring("spend", "nonce" to nonce('u')).value)
        activity.ring("issue", "nonce" to nonce('b'), "at" to now)
        assertEquals("mismatch", activity.ring("spend", "nonce" to nonce('b'), "room" to "other").value)
        assertEquals("stale",
            activity.ring("spend", "nonce" to nonce('s'), "legacy" to record("r", now - 100_000)).value)

        // A cancel before its invite leaves an ended placeholder, so the invite no longer rings.
        val selector = JSONArray(listOf(false, "inv", "from", "r", "to", "dev")).toString()
        assertEquals(true, activity.ring("cancel", "selector" to selector).value)
        assertNull(activity.ring("issue", "selector" to selector, "nonce" to nonce('c'), "at" to now).value)

        activity.ring("issue", "room" to "q", "nonce" to nonce('d'), "at" to now - 1_000)
        activity.ring("issue", "room" to "q", "nonce" to nonce('e'), "at" to now)
        assertEquals(false, activity.ring("cancelRing", "room" to "q", "at" to now - 1_000).value)
        assertEquals(false, activity.ring("current", "room" to "q", "nonce" to nonce('d')).value)
        assertEquals(true, activity.ring("current", "room" to "q", "nonce" to nonce('e')).value)

        val prefs = activity.getSharedPreferences("obnoren.call_ring.v2", Context.MODE_PRIVATE)
        val stored = prefs.getString("records", null)
        val legacy = mapOf("obnoren.call_ring.v1.${nonce('f')}" to record("r", now))
        assertEquals("call_ring_atomic_failed",
            activity.ring("issue", "nonce" to "short", "at" to now, "legacyRecords" to legacy).error)
        assertEquals(stored, prefs.getString("records", null))
    }
}
