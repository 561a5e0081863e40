/*
 * Connects a Flutter method channel to the foreground service. Incoming Dart calls are checked
 * with CloudMessengerBackgroundPolicy and this object's own guards before being forwarded to the
 * service. Service events such as state changes, wakes and notification taps go back to Dart
 * through the same channel. The instance calls attach at construction and detach in dispose, and
 * startReason reports engine_unavailable once isAttached no longer holds for it. Visibility is
 * pushed in by the host through setVisible and gates starting; after dispose, outbound calls are
 * dropped.
 */
package com.obnoren.obnoren_mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Bridges the Dart method channel to CloudMessengerForegroundService. Every handled call answers
 * with success; start, renew, finishWake and stop failures come back as maps with running false
 * and a reason, and openNotificationSettings answers false.
 */
class CloudMessengerBackgroundChannel(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, CHANNEL)
    private var disposed = false
    /**
     * Changed only by setVisible and dispose; while false, start is refused with
     * activity_not_visible.
     */
    private var visible = false

    init {
        // Attaching before installing the handler means any Dart call arrives after registration,
        // so the isAttached check in startReason can pass.
        CloudMessengerForegroundService.attach(this)
        channel.setMethodCallHandler { call, result ->
            val args = call.arguments as? Map<*, *>
            when (call.method) {
                "start" -> {
                    // The deadline is built on the monotonic elapsed-since-boot clock, so
                    // wall-clock changes do not move it.
                    val start = CloudMessengerBackgroundPolicy.parseStart(args, SystemClock.elapsedRealtime())
                    if (start == null) result.success(failure("invalid_arguments")) else {
                        val reason = startReason(start)
                        // The rejection echoes the parsed session id.
                        if (reason != null) result.success(failure(reason, start.session))
                        else CloudMessengerForegroundService.requestStart(activity.applicationContext, this@CloudMessengerBackgroundChannel, start) { state ->
                            result.success(state)
                        }
                    }
                }
                "renew" -> {
                    val renew = CloudMessengerBackgroundPolicy.parseRenew(args, SystemClock.elapsedRealtime())
                    // A parse failure yields the invalid_arguments map; otherwise the reply is
                    // whatever the service's renew returns.
                    result.success(renew?.let {
                        CloudMessengerForegroundService.renew(activity.applicationContext, it)
                    } ?: failure("invalid_arguments"))
                }
                "finishWake" -> {
                    val session = args?.get("session")
                    val generation = CloudMessengerBackgroundPolicy.generation(args?.get("generation"))
                    // Exactly the keys session and generation are allowed; null arguments fail
                    // because validUuid(null) is false.
                    if (!CloudMessengerBackgroundPolicy.validUuid(session) || generation == null ||
                        args?.any { it.key != "session" && it.key != "generation" } == true
                    ) {
                        result.success(failure("invalid_arguments"))
                    } else {
                        result.success(
                            CloudMessengerForegroundService.finishWake(session as String, generation),
                        )
                    }
                }
                "stop" -> {
                    // A non-map argument, any key other than session, or a session that is not a
                    // lowercase UUID is rejected.
                    val session = args?.get("session")
                    // Null arguments or a missing session stop the service without a session check.
                    if (call.arguments != null && args == null ||
                        args?.any { it.key != "session" } == true ||
                        (session != null && !CloudMessengerBackgroundPolicy.validUuid(session))
                    ) {
                        result.success(failure("invalid_arguments"))
                    } else {
                        result.success(
                            CloudMessengerForegroundService.stop(
                                activity.applicationContext,
                                session as? String,
                                "stopped_by_app",
                            ),
                        )
                    }
                }
                "state" -> result.success(CloudMessengerForegroundService.state(activity.applicationContext))
                "openNotificationSettings" -> {
                    // True when there are no arguments or they form a map; any other argument type
                    // answers false.
                    val mapOrNull = call.arguments == null || args != null
                    // Only the optional "channel" flag is accepted.
                    if (!mapOrNull || args?.any { it.key != "channel" } == true) {
                        result.success(false)
                    } else result.success(openNotificationSettings(args?.get("channel") == true))
                }
                else -> result.notImplemented()
            }
        }
    }

    fun setVisible(value: Boolean) {
        visible = value
    }

    private fun openNotificationSettings(channel: Boolean): Boolean {
        // Intents are tried in order: channel settings (only when requested), app notification
        // settings, then the app details page. The first that starts without throwing returns
        // true.
        if (disposed || activity.isFinishing || activity.isDestroyed) return false
        val packageName = activity.packageName
        val intents = listOfNotNull(
            if (channel) {
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, CloudMessengerForegroundService.NOTIFICATION_CHANNEL)
            } else null,
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName"),
            ),
        )
        // If, for example, the device has no channel settings screen and startActivity throws, the
        // loop falls through to the next, more general intent.
        for (intent in intents) {
            try {
                activity.startActivity(intent)
                return true
            } catch (_: Exception) {}
        }
        return false
    }

    /**
     * The checks run in order and the first hit wins, so a disposed, invisible channel reports
     * engine_unavailable. When none hit, the service decides from the notification side and may
     * return null to allow the start.
     */
    internal fun startReason(start: CloudMessengerBackgroundStart): String? = when {
        disposed || !CloudMessengerForegroundService.isAttached(this) -> "engine_unavailable"
        !visible || activity.isFinishing || activity.isDestroyed -> "activity_not_visible"
        SystemClock.elapsedRealtime() >= start.deadlineElapsed -> "session_expired"
        else -> CloudMessengerForegroundService.notificationReason(activity, start.title)
    }

    /**
     * Fire-and-forget; failures from invokeMethod are swallowed and nothing is sent after dispose.
     */
    internal fun emitState(state: Map<String, Any?>) {
        if (disposed) return
        try {
            channel.invokeMethod("stateChanged", state)
        } catch (_: Exception) {}
    }

    /**
     * Dart must handle "wake": an error or not-implemented reply stops the service for this
     * session with engine_unavailable, while a successful reply is ignored.
     */
    internal fun emitWake(session: String, deviceId: String, generation: Long) {
        if (disposed) return
        channel.invokeMethod(
            "wake",
            mapOf("session" to session, "deviceId" to deviceId, "generation" to generation),
            object : MethodChannel.Result {
                override fun success(result: Any?) = Unit

                override fun error(code: String, message: String?, details: Any?) {
                    CloudMessengerForegroundService.stop(
                        activity.applicationContext,
                        session,
                        "engine_unavailable",
                    )
                }

                override fun notImplemented() {
                    CloudMessengerForegroundService.stop(
                        activity.applicationContext,
                        session,
                        "engine_unavailable",
                    )
                }
            },
        )
    }

    /**
     * Forwards a notification tap only when the service reports it is running the same session, so
     * taps on a stale session are dropped.
     */
    fun opened(session: String?) {
        if (disposed || session == null) return
        val state = CloudMessengerForegroundService.state(activity.applicationContext)
        if (state["running"] == true && state["session"] == session) {
            try {
                channel.invokeMethod("open", mapOf("session" to session))
            } catch (_: Exception) {}
        }
    }

    fun dispose() {
        if (disposed) return
        // Detach runs while disposed is still false; the early return makes repeated dispose calls
        // no-ops.
        CloudMessengerForegroundService.detach(activity.applicationContext, this)
        disposed = true
        visible = false
        channel.setMethodCallHandler(null)
    }

    /**
     * Common failure shape for start, renew, finishWake and stop replies.
     */
    private fun failure(reason: String, session: String? = null) = mapOf(
        "running" to false,
        "session" to session,
        "reason" to reason,
    )

    companion object {
        // Must match the channel name used on the Dart side.
        const val CHANNEL = "com.obnoren.mobile/cloud_messenger_background"
    }
}
