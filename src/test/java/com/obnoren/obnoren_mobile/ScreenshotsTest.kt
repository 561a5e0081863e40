package com.obnoren.obnoren_mobile

import android.Manifest
import android.app.Activity
import android.app.IScreenCaptureObserver
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField

@RunWith(RobolectricTestRunner::class)
class ScreenshotsTest {
    /** Tells the activity that the screen was captured, as the system server does through the
     *  observer that registerScreenCaptureCallback handed to it. */
    private fun capture(activity: Activity) {
        val handler = getField<Any?>(activity, "mScreenCaptureCallbackHandler") ?: return
        getField<IScreenCaptureObserver>(handler, "mObserver").onScreenCaptured()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun capturesWhileStartedReachDart() {
        val controller = launch()
        val activity = controller.get()
        assertEquals(true, activity.call("screenshots", "supported").value)
        // Android refuses the registration to an app that does not ask for this permission.
        val info = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
        assertTrue(Manifest.permission.DETECT_SCREEN_CAPTURE in info.requestedPermissions!!)
        val events = activity.listen("screenshots")
        capture(activity)
        assertEquals(listOf("captured"), events.map { it.method })

        controller.pause().stop()
        capture(activity)
        assertEquals(1, events.size)
        // Started again, it registers again.
        controller.start()
        capture(activity)
        assertEquals(2, events.size)
    }
}
