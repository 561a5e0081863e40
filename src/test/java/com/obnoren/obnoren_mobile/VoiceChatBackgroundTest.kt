/*
 * Follows one background voice chat session. Dart starts it with a token, and the test builds the
 * foreground service from the intent the activity started. The session is then ended through the
 * notification's action and stopped. A malformed token is an error, a second start while one runs
 * answers false, and the end is reported on voice_chat_background only once, with the token.
 */
package com.obnoren.obnoren_mobile

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceChatBackgroundTest {
    private val token = "0f8fad5b-d9cb-469f-a165-70867728950e"

    @Test
    fun startForegroundThenEndFromNotificationThenStop() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = launch().get()
        val events = activity.listen("voice_chat_background")
        assertEquals("invalid_token", activity.call("voice_chat_background", "start", "Not-A-Token").error)

        // The start answer stays open until the service has started, which the test drives by hand
        // below.
        val started = Answer()
        activity.flutterEngine.dartExecutor.callFromDart(
            "com.obnoren.mobile/voice_chat_background", "start", token, started,
        )
        // Android starts the service that was asked for, with the intent it was given.
        val service = Robolectric.buildService(VoiceChatForegroundService::class.java, app.nextStartedService)
            .create().startCommand(0, 1)
        idleUntil { started.done }
        assertEquals(true, started.value)
        val notification = shadowOf(service.get()).lastForegroundNotification
        // A second session is refused while this one runs.
        assertEquals(false, activity.call("voice_chat_background", "start", token.reversed()).value)

        // The notification's single action carries the intent that ends the session; the same
        // service gets it as a new start command.
        val end = shadowOf(notification.actions.single().actionIntent).savedIntent
        service.withIntent(end).startCommand(0, 2)
        assertEquals(listOf("end" to token), events.map { it.method to it.arguments })

        assertEquals(null, activity.call("voice_chat_background", "stop", token).value)
        // stop answers null and asks Android to stop the service, named by its class.
        assertEquals(VoiceChatForegroundService::class.java.name, app.nextStoppedService.component!!.className)
        // The stopped session is not reported a second time when the service goes.
        service.destroy()
        assertEquals(1, events.size)
    }
}
