package com.obnoren.obnoren_mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, as the README runs it: MainActivity launched from its launcher intent under
 * Robolectric, and one Dart call answered and printed. Not a test (surefire's default run skips
 * the name).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launch().get()
        println("timezone localZone -> ${activity.call("timezone", "localZone").value}")
    }
}
