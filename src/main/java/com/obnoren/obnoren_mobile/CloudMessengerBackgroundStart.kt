/*
 * Immutable value bundling a session, device id, deadline and four display strings.
 */
package com.obnoren.obnoren_mobile

data class CloudMessengerBackgroundStart(
    val session: String,
    val deviceId: String,
    val deadlineElapsed: Long,
    val title: String,
    val idleText: String,
    val busyText: String,
    val stopLabel: String,
)
