/*
 * Parsed renew request: current and next session, device, elapsed-realtime deadline.
 */
package com.obnoren.obnoren_mobile

data class CloudMessengerBackgroundRenew(
    val session: String,
    val next: String,
    val deviceId: String,
    val deadlineElapsed: Long,
)
