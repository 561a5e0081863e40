/*
 * Drives the native background-messaging channel under Robolectric the way Dart and Android would.
 * A start call comes from Dart, and the foreground service is then built from the intent the app
 * recorded. Firebase wake messages go straight to the messaging service, and notification taps are
 * replayed from their pending intents. Each result is read two ways: from channel answers and the
 * calls captured by listen, and from the shadowed notifications. Every service that start builds
 * is kept in services so the @After step can destroy it, and POST_NOTIFICATIONS is granted before
 * any test starts one.
 */
package com.obnoren.obnoren_mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CloudMessengerBackgroundTest {
    /**
     * The shared Robolectric application; its shadow grants permissions and exposes the next
     * recorded service start and the posted notifications.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Fixed session ids: session is the one start uses, and next is the id renew switches to;
     * wake(next) uses it first, before renewal, to show that a wake for a session that is not
     * current is ignored.
     */
    private val session = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val next = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    private val device = "a3bb189e-8bf9-4888-9912-ace4e6543002"
    /**
     * Start arguments as Dart sends them, with ttlMs 600_000 ms; refusalsAndSettings swaps in 0 to
     * get invalid_arguments. title and text are checked on the started notification, and busyText
     * replaces text while a wake is open.
     */
    private val args = mapOf(
        "session" to session, "deviceId" to device, "ttlMs" to 600_000, "title" to "Obnoren",
        "text" to "Listening", "busyText" to "Fetching", "stopLabel" to "Stop",
    )

    /**
     * Kept so destroyServices reaches every service built, even when a test fails partway through.
     */
    private val services = mutableListOf<ServiceController<CloudMessengerForegroundService>>()

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** Android destroys a service that stopped itself; its companion state outlives the test. */
    @After
    fun destroyServices() = services.forEach { it.destroy() }

    /** Dart's start, then the service Android starts from the recorded intent. */
    private fun start(activity: MainActivity): Pair<Answer, ServiceController<CloudMessengerForegroundService>> {
        // The call is made first so the app records a service start; only after the service has
        // been created and started does start wait for the answer.
        val answer = Answer()
        activity.flutterEngine.dartExecutor.callFromDart(CloudMessengerBackgroundChannel.CHANNEL, "start", args, answer)
        // Robolectric only records startService, so the test builds the service itself from the
        // recorded intent, with flags 0 and start id 1; notificationOpenStopAndDismiss later
        // delivers the action intent with start id 2.
        val service = Robolectric.buildService(
            CloudMessengerForegroundService::class.java,
            shadowOf(app).nextStartedService,
        ).create().startCommand(0, 1)
        services += service
        idleUntil { answer.done }
        return answer to service
    }

    /**
     * Text of the most recently posted notification, used to see the wake state switch between
     * busyText and text.
     */
    private fun shownText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.last().extras.getString(Notification.EXTRA_TEXT)

    /**
     * Builds the data message a push would carry; "x" only fills RemoteMessage.Builder's required
     * destination. The service is created fresh and onMessageReceived is called on the test
     * thread, so any main-looper work it posts runs only when the caller idles.
     */
    private fun wake(sessionId: String) {
        val message = RemoteMessage.Builder("x").setData(
            mapOf("kind" to "cloud_messenger_wake", "background_session" to sessionId, "device_id" to device),
        ).build()
        Robolectric.buildService(CloudMessengerFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(message)
    }

    @Test
    fun startWakeFinishRenewStop() {
        // listen is registered before start so that the stateChanged call made during start is
        // captured.
        val activity = launch().get()
        val dart = activity.listen("cloud_messenger_background")
        val (answer, service) = start(activity)
        assertEquals(mapOf("running" to true, "session" to session, "reason" to null), answer.value)
        val shown = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Obnoren", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Listening", shown.extras.getString(Notification.EXTRA_TEXT))
        // Exactly one call reached Dart during start.
        assertEquals("stateChanged", dart.single().method)

        // A wake for the current session sends Dart a wake call with generation 1 and switches the
        // notification to busyText.
        wake(session)
        idleUntil { dart.any { it.method == "wake" } }
        assertEquals(1L, dart.last().argument<Long>("generation"))
        assertEquals("Fetching", shownText())
        // After idling there is still one wake, and state still reports the original session.
        wake(next)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, dart.count { it.method == "wake" })
        assertEquals(mapOf("running" to true, "session" to session, "reason" to null),
            activity.call("cloud_messenger_background", "state").value)

        // finishWake with generation 2 does not match the open wake's 1 and leaves the busy text;
        // only generation 1 restores the listening text.
        activity.call("cloud_messenger_background", "finishWake", mapOf("session" to session, "generation" to 2))
        assertEquals("Fetching", shownText())
        activity.call("cloud_messenger_background", "finishWake", mapOf("session" to session, "generation" to 1))
        assertEquals("Listening", shownText())

        // renew moves the service to nextSession with a 60_000 ms ttl; its answer and a following
        // state call agree.
        val renewed = activity.call("cloud_messenger_background", "renew",
            mapOf("session" to session, "nextSession" to next, "deviceId" to device, "ttlMs" to 60_000)).value
        assertEquals(mapOf("running" to true, "session" to next, "reason" to null), renewed)
        assertEquals(renewed, activity.call("cloud_messenger_background", "state").value)

        // stop must now name next; the same map is also pushed to Dart, and the service has
        // stopped itself.
        val stopped = activity.call("cloud_messenger_background", "stop", mapOf("session" to next)).value
        assertEquals(mapOf("running" to false, "session" to next, "reason" to "stopped_by_app"), stopped)
        assertEquals(stopped, dart.last().arguments)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun notificationOpenStopAndDismiss() {
        // The controller is kept so that the notification's content intent can be replayed through
        // newIntent.
        val controller = launch()
        val activity = controller.get()
        val dart = activity.listen("cloud_messenger_background")
        // Runs the same flow twice: once through the notification's single action, and once
        // through its delete intent, each expecting its own reason.
        for ((action, reason) in listOf("stop" to "stopped_by_user", "dismiss" to "notification_dismissed")) {
            val service = start(activity).second
            val shown = shadowOf(service.get()).lastForegroundNotification
            // Delivering the content intent to the running activity makes the app tell Dart open,
            // with the session.
            controller.newIntent(shadowOf(shown.contentIntent).savedIntent)
            assertEquals("open", dart.last().method)
            assertEquals(session, dart.last().argument<String>("session"))
            val fired = if (action == "stop") shown.actions.single().actionIntent else shown.deleteIntent
            // Sending the PendingIntent only records a service start; handing that intent to the
            // same service with start id 2 makes the stopped state reach Dart.
            fired.send()
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            assertEquals(mapOf("running" to false, "session" to session, "reason" to reason), dart.last().arguments)
            // Destroyed here so that the next iteration's start builds a fresh service.
            service.destroy()
        }
    }

    @Test
    fun refusalsAndSettings() {
        val controller = launch()
        val activity = controller.get()
        // A zero ttlMs is refused as a success map whose reason is invalid_arguments, not as a
        // channel error.
        val bad = activity.call("cloud_messenger_background", "start", args + ("ttlMs" to 0)).value as Map<*, *>
        assertEquals("invalid_arguments", bad["reason"])
        // While paused the activity is not visible, so start is refused and no service start is
        // recorded.
        controller.pause()
        val hidden = activity.call("cloud_messenger_background", "start", args).value as Map<*, *>
        assertEquals("activity_not_visible", hidden["reason"])
        assertEquals(null, shadowOf(app).peekNextStartedService())
        controller.resume()

        // A map of exactly channel to true opens this package's channel notification settings and
        // answers true.
        assertEquals(true, activity.call("cloud_messenger_background", "openNotificationSettings", mapOf("channel" to true)).value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // A non-map argument and a map with an extra key both answer false; the null
        // nextStartedActivity afterwards shows that neither started anything.
        for (wrong in listOf("yes", mapOf("channel" to true, "x" to 1))) {
            assertEquals(false, activity.call("cloud_messenger_background", "openNotificationSettings", wrong).value)
        }
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
