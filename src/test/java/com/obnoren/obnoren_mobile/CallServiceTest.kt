package com.obnoren.obnoren_mobile

import android.Manifest
import android.app.ActivityClient
import android.app.IActivityClientController
import android.app.Notification
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.PowerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import java.lang.reflect.Proxy

/** The device's AudioTrack, keeping PCM16 writes (the stock shadow drops short arrays). */
@Implements(AudioTrack::class)
class PcmShortTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, off: Int, size: Int, f: Int, b: Boolean) =
        size.also { written.add(data.copyOfRange(off, off + size)) }
    companion object { val written = java.util.Collections.synchronizedList(mutableListOf<ShortArray>()) }
}

@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pip = mutableListOf<PictureInPictureParams>()
    private var system: IActivityClientController? = null

    @Before fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // The system side of setPictureInPictureParams records what the activity asks for.
        system = ActivityClient.setActivityClientController(Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(IActivityClientController::class.java),
        ) { _, m, a ->
            if (m.name == "setPictureInPictureParams") pip.add(a[1] as PictureInPictureParams)
            if (m.returnType == Boolean::class.javaPrimitiveType) false else null
        } as IActivityClientController)
    }

    @After fun restore() { ActivityClient.setActivityClientController(system) }

    /** Runs the service intent the activity started, as Android would. */
    private fun runService(): CallForegroundService {
        val intent = shadowOf(app).nextStartedService
        assertEquals(CallForegroundService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(CallForegroundService::class.java, intent)
            .create().startCommand(0, 1).get()
    }

    @Test
    fun startPostsCallNotificationAndItsTapOpensTheCall() {
        val controller = launch()
        val activity = controller.get()
        val dart = activity.listen("call_service")
        val args = mapOf("title" to "Call with Ann", "text" to "00:01", "roomId" to "room-7")
        assertEquals(true, activity.call("call_service", "start", args).value)
        val service = runService()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.ic_stat_obnoren, note.smallIcon.resId)
        assertEquals("Call with Ann", note.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(note.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(pip.last().isAutoEnterEnabled)
        assertEquals(3f / 4f, pip.last().aspectRatioFloat, 0.001f)

        controller.newIntent(shadowOf(note.contentIntent).savedIntent)
        assertEquals("openCall", dart.single().method)
        assertEquals("room-7", dart.single().arguments)
        assertEquals("room-7", activity.call("call_service", "takePendingCall").value)
        assertNull(activity.call("call_service", "takePendingCall").value)

        activity.call("call_service", "stop")
        assertEquals(CallForegroundService::class.java.name,
            shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(pip.last().isAutoEnterEnabled)
    }

    @Test
    fun screenShareWaitsForTheServiceAndItsStopActionReachesDart() {
        val controller = launch()
        val activity = controller.get()
        val dart = activity.listen("call_service")
        activity.call("call_service", "start", mapOf("title" to "Call", "roomId" to "r1"))
        runService()
        // Dart waits on "screenShare" true while the service starts.
        val share = { Answer().also { activity.flutterEngine.dartExecutor
            .callFromDart("com.obnoren.mobile/call_service", "screenShare", true, it) } }
        val answer = share()
        val service = runService()
        idleUntil { answer.done }
        assertEquals(true, answer.value)
        val stop = shadowOf(service).lastForegroundNotification.actions.single().actionIntent
        controller.newIntent(shadowOf(stop).savedIntent)
        assertEquals(listOf("stopScreenShare"), dart.map { it.method })

        // Off answers at once, before any service runs.
        assertEquals(true, activity.call("call_service", "screenShare", false).value)
        assertFalse(shadowOf(app).nextStartedService.getBooleanExtra("screen", true))
        // Without the microphone grant no foreground start is made (it could never go
        // foreground) and sharing answers false.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val refused = share()
        assertNull(shadowOf(app).nextStartedService)
        idleUntil { refused.done }
        assertEquals(false, refused.value)
    }

    @Test
    fun proximityAnswersWhetherTheWakeLockIsHeld() {
        val activity = launch().get()
        // A device without the proximity level holds nothing.
        assertEquals(false, activity.call("call_service", "proximity", true).value)
        val power = activity.getSystemService(PowerManager::class.java)
        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        assertEquals(true, activity.call("call_service", "proximity", true).value)
        assertEquals(true, activity.call("call_service", "proximity", true).value)
        assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).timesHeld)
        assertEquals(false, activity.call("call_service", "proximity", false).value)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun phoneBusyOnlyDuringAPhoneCall() {
        val activity = launch().get()
        val audio = activity.getSystemService(AudioManager::class.java)
        audio.mode = AudioManager.MODE_IN_CALL
        assertEquals(true, activity.call("call_service", "phoneBusy").value)
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        assertEquals(false, activity.call("call_service", "phoneBusy").value)
    }

    @Test
    @Config(shadows = [PcmShortTrack::class])
    fun cuesPlayThroughMediaPlayerAndTheNoteThroughAudioTrack() {
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val activity = launch().get()
        activity.call("call_service", "cue", "agentOn")
        activity.call("call_service", "cue", "nonsense")
        activity.call("call_service", "ringback", true)
        ShadowLooper.idleMainLooper()
        assertEquals(2, players.size)
        val (cue, ring) = players.map { shadowOf(it) }
        assertEquals(ShadowMediaPlayer.State.STARTED, cue.state)
        assertTrue(ring.state == ShadowMediaPlayer.State.STARTED && players[1].isLooping)
        // The one-shot releases itself when done; ringback false releases the loop.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(ShadowMediaPlayer.State.END, cue.state)
        activity.call("call_service", "ringback", false)
        assertEquals(ShadowMediaPlayer.State.END, ring.state)

        activity.call("call_service", "secretaryNote")
        idleUntil { PcmShortTrack.written.isNotEmpty() }
        assertEquals((22050 * 0.34).toInt(), PcmShortTrack.written.single().size)
        assertTrue(PcmShortTrack.written.single().any { it > 3000 })
    }

    @Test
    fun pictureInPictureChangesReachDart() {
        val activity = launch().get()
        val dart = activity.listen("call_service")
        // On API 31+ the system enters PiP by itself on leaving (the params auto-enter, see
        // above), so onUserLeaveHint does nothing; the system then reports the change.
        activity.onPictureInPictureModeChanged(true, Configuration())
        activity.onPictureInPictureModeChanged(false, Configuration())
        assertEquals(listOf(true, false), dart.filter { it.method == "pipChanged" }.map { it.arguments })
    }
}
