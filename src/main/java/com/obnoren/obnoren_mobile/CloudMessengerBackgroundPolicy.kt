/*
 * Validates background-messenger arguments and compares them with the running session. Parsers
 * return null on any unknown key, wrong type, bad UUID or out-of-range value. They turn a relative
 * ttlMs into an absolute deadline on the elapsed-realtime clock. The match functions decide
 * whether a renew, wake, stop or finish request applies to the current session.
 */
package com.obnoren.obnoren_mobile

object CloudMessengerBackgroundPolicy {
    /**
     * 24 hours, i.e. 86,400,000 ms, the largest accepted ttlMs.
     */
    const val MAX_TTL_MS = 24L * 60 * 60 * 1000
    const val WAKE_MS = 30L * 1000
    /**
     * Upper bound for Long generations; Int generations are limited only by their own range.
     */
    const val MAX_GENERATION = 9_007_199_254_740_991L
    /**
     * Lowercase hex only, so an uppercase UUID is rejected.
     */
    private val uuid = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    fun validUuid(value: Any?) = value is String && uuid.matches(value)

    fun parseStart(args: Map<*, *>?, elapsed: Long): CloudMessengerBackgroundStart? {
        if (args == null || elapsed < 0 ||
            args.any { it.key !in setOf("session", "deviceId", "ttlMs", "title", "text", "busyText", "stopLabel") }
        ) return null
        val session = args["session"] as? String ?: return null
        val deviceId = args["deviceId"] as? String ?: return null
        if (!validUuid(session) || !validUuid(deviceId)) return null
        // Dart integers arrive as Int or Long depending on magnitude; anything else, such as a
        // Double, fails.
        val delta = when (val raw = args["ttlMs"]) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> return null
        }
        // The subtraction form avoids overflowing the addition. Example: elapsed 1,000 with ttlMs
        // 60,000 gives deadlineElapsed 61,000.
        if (delta <= 0 || delta > MAX_TTL_MS || elapsed > Long.MAX_VALUE - delta) return null
        return CloudMessengerBackgroundStart(
            session = session,
            deviceId = deviceId,
            deadlineElapsed = elapsed + delta,
            title = parseStartLabel(args, "title", 80) ?: return null,
            idleText = parseStartLabel(args, "text", 160) ?: return null,
            busyText = parseStartLabel(args, "busyText", 160) ?: return null,
            stopLabel = parseStartLabel(args, "stopLabel", 48) ?: return null,
        )
    }

    private fun parseStartLabel(map: Map<*, *>, key: String, maxLength: Int): String? {
        val value = map[key] as? String ?: return null
        // All four labels are required, must not be blank, must fit the limit and must contain no
        // NUL, CR or LF; an 81-character title fails.
        return value.takeIf {
            it.isNotBlank() && it.length <= maxLength &&
                !it.contains('\u0000') && !it.contains('\n') && !it.contains('\r')
        }
    }

    fun parseRenew(args: Map<*, *>?, elapsed: Long): CloudMessengerBackgroundRenew? {
        if (args == null || elapsed < 0 ||
            args.any { it.key !in setOf("session", "nextSession", "deviceId", "ttlMs") }
        ) return null
        val session = args["session"] as? String ?: return null
        val next = args["nextSession"] as? String ?: return null
        val deviceId = args["deviceId"] as? String ?: return null
        // The replacement session must differ from the current one.
        if (!validUuid(session) || !validUuid(next) || !validUuid(deviceId) || session == next) {
            return null
        }
        val delta = when (val raw = args["ttlMs"]) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> return null
        }
        if (delta <= 0 || delta > MAX_TTL_MS || elapsed > Long.MAX_VALUE - delta) return null
        return CloudMessengerBackgroundRenew(session, next, deviceId, elapsed + delta)
    }

    /**
     * A renew applies only to the running session and device, and cannot rename the session to
     * itself.
     */
    fun renewMatches(renew: CloudMessengerBackgroundRenew, start: CloudMessengerBackgroundStart) =
        renew.session == start.session &&
            renew.deviceId == start.deviceId &&
            renew.next != start.session

    /**
     * The deadline is exclusive: at elapsed 61,000 with deadlineElapsed 61,000 the wake is
     * refused. Both ids must be valid UUIDs and equal the session's.
     */
    fun matchesWake(
        start: CloudMessengerBackgroundStart,
        data: Map<String, String>,
        elapsed: Long,
    ) = elapsed >= 0 &&
        elapsed < start.deadlineElapsed &&
        data["kind"] == "cloud_messenger_wake" &&
        validUuid(data["background_session"]) &&
        validUuid(data["device_id"]) &&
        data["background_session"] == start.session &&
        data["device_id"] == start.deviceId

    /**
     * A null expected session stops whatever is running; with nothing running (actual null) it
     * never matches.
     */
    fun stopMatches(expected: String?, actual: String?): Boolean {
        if (actual == null) return false
        return expected == null || expected == actual
    }

    /**
     * Negative values are rejected for both types.
     */
    fun generation(value: Any?): Long? = when (value) {
        is Int -> value.toLong().takeIf { it >= 0 }
        is Long -> value.takeIf { it in 0..MAX_GENERATION }
        else -> null
    }

    fun finishMatches(
        expectedSession: String,
        expectedGeneration: Long,
        actualSession: String,
        actualGeneration: Long,
    ) = expectedSession == actualSession && expectedGeneration == actualGeneration
}
