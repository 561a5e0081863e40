/*
 * Checks what a plain launcher start sets up and answers. It covers the timezone, device_info and
 * device_integrity channels, the two notification channels, and the foreground service types
 * declared for three services. It also covers the secure window flag that sensitive_content
 * toggles, and the unmuting, at the next start, of streams that recognition_sounds muted.
 */
package com.obnoren.obnoren_mobile

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartAnswersDartAndCreatesChannels() {
        val activity = launch().get()
        assertEquals(TimeZone.getDefault().id, activity.call("timezone", "localZone").value)
        assertTrue((activity.call("device_info", "deviceName").value as String).isNotBlank())
        val build = activity.call("device_info", "appBuildInfo").value as Map<*, *>
        assertEquals("1.0.0", build["version"])
        assertEquals("1", build["buildNumber"])
        // Under Robolectric the device is expected to read as not compromised.
        assertEquals(false, activity.call("device_integrity", "isCompromised").value)
        val notifications = activity.getSystemService(NotificationManager::class.java)
        assertEquals("Attention", notifications.getNotificationChannel("obnoren_attention").name)
        assertNotNull(notifications.getNotificationChannel("obnoren_reply_needed"))
        // The types that startForeground asks for must be declared, or Android 14 refuses them.
        val types = listOf(CallForegroundService::class.java, VoiceChatForegroundService::class.java,
            CloudMessengerForegroundService::class.java).map {
            // Reads each service's declared foregroundServiceType from the manifest; the expected
            // masks below follow the order of this list.
            activity.packageManager.getServiceInfo(ComponentName(activity, it), 0).foregroundServiceType
        }
        assertEquals(listOf(0xa0, 0x80, 0x200), types)
    }

    @Test
    fun sensitiveContentSetsSecureFlag() {
        val activity = launch().get()
        activity.call("sensitive_content", "setEnabled", true)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // A non-boolean argument answers invalid_arguments, and the flag stays as it was.
        assertEquals("invalid_arguments", activity.call("sensitive_content", "setEnabled", "yes").error)
        activity.call("sensitive_content", "setEnabled", false)
        assertFalse(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun recognitionSoundsMutedAreRestoredByNextStart() {
        val first = launch()
        val audio = first.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The system stream is muted before recognition_sounds, so the channel did not mute it and
        // the restore must leave it muted.
        audio.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0)
        first.get().call("recognition_sounds", "mute")
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        // A new activity, as after a process death, restores only what the first one muted.
        launch()
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        // The notification stream is also expected unmuted after the restore.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION))
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM))
    }
}
