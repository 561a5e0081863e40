package com.obnoren.obnoren_mobile

import com.obnoren.obnoren_mobile.CloudMessengerBackgroundPolicy.MAX_GENERATION
import com.obnoren.obnoren_mobile.CloudMessengerBackgroundPolicy.MAX_TTL_MS
import com.obnoren.obnoren_mobile.CloudMessengerBackgroundPolicy.generation
import com.obnoren.obnoren_mobile.CloudMessengerBackgroundPolicy.matchesWake
import com.obnoren.obnoren_mobile.CloudMessengerBackgroundPolicy.parseRenew
import com.obnoren.obnoren_mobile.CloudMessengerBackgroundPolicy.parseStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudMessengerBackgroundPolicyTest {
    private val a = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val b = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    private val device = "a3bb189e-8bf9-4888-9912-ace4e6543002"
    private val start = mapOf(
        "session" to a, "deviceId" to device, "ttlMs" to 60_000, "title" to "T".repeat(80),
        "text" to "idle", "busyText" to "busy", "stopLabel" to "S".repeat(48),
    )
    private val renew = mapOf("session" to a, "nextSession" to b, "deviceId" to device, "ttlMs" to MAX_TTL_MS)

    @Test
    fun rulesRejectWhatTheJobsMustNotAccept() {
        val parsed = parseStart(start, 1_000)!!
        assertEquals(CloudMessengerBackgroundStart(a, device, 61_000, "T".repeat(80), "idle", "busy", "S".repeat(48)), parsed)
        // Ill-formed ids, ttl out of range or overflowing the clock, labels over their limits or
        // broken across lines, unknown keys and a negative clock all refuse the start.
        listOf(
            start + ("session" to a.uppercase()), start + ("deviceId" to "device"), start + ("extra" to 1),
            start + ("ttlMs" to 0), start + ("ttlMs" to MAX_TTL_MS + 1), start + ("ttlMs" to "60000"),
            start + ("title" to "T".repeat(81)), start + ("stopLabel" to "S".repeat(49)),
            start + ("text" to "a\nb"), start + ("busyText" to " "), start - "text",
        ).forEach { assertNull(it.toString(), parseStart(it, 1_000)) }
        assertNull(parseStart(start + ("ttlMs" to MAX_TTL_MS), Long.MAX_VALUE - 10))
        assertNull(parseStart(start, -1))

        assertEquals(CloudMessengerBackgroundRenew(a, b, device, MAX_TTL_MS + 5), parseRenew(renew, 5))
        listOf(renew + ("nextSession" to a), renew + ("deviceId" to b.uppercase()), renew + ("ttlMs" to -1), renew + ("x" to 1))
            .forEach { assertNull(it.toString(), parseRenew(it, 5)) }
        assertNull(parseRenew(renew, Long.MAX_VALUE - 1))

        val wake = mapOf("kind" to "cloud_messenger_wake", "background_session" to a, "device_id" to device)
        assertTrue(matchesWake(parsed, wake, 60_999))
        assertFalse(matchesWake(parsed, wake, 61_000))
        assertFalse(matchesWake(parsed, wake, -1))
        listOf(wake + ("kind" to "message"), wake + ("background_session" to b), wake + ("device_id" to b), wake - "device_id")
            .forEach { assertFalse(it.toString(), matchesWake(parsed, it, 1_000)) }

        assertEquals(0L, generation(0))
        assertEquals(MAX_GENERATION, generation(MAX_GENERATION))
        listOf(-1, MAX_GENERATION + 1, -1L, "1", 1.0, null).forEach { assertNull(it.toString(), generation(it)) }
    }
}
