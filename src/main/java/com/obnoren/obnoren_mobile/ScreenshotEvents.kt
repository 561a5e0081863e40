/*
 * Exposes screen-capture detection to Dart. A "supported" call answers true only when the API 34
 * registration exists. start and stop attach and detach the activity's capture callback through
 * ScreenCaptureRegistration, and every detected capture invokes "captured" on the channel. On
 * older versions registration is null, so start, stop and dispose only touch the channel.
 */
package com.obnoren.obnoren_mobile

import android.app.Activity
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/// Reports screen captures to Dart over a method channel on
/// Android 14 and later.
class ScreenshotEvents(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    private val channel = MethodChannel(messenger, "com.obnoren.mobile/screenshots")
    private val registration: Registration? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Api34(activity) {
                Log.i("ObnorenScreenshot", "screenshot_detected")
                channel.invokeMethod("captured", null)
            }
        } else {
            null
        }

    init {
        channel.setMethodCallHandler { call, result ->
            if (call.method == "supported") {
                // Any other method name gets notImplemented.
                result.success(registration != null)
            } else {
                result.notImplemented()
            }
        }
    }

    fun start() = registration?.start()

    fun stop() = registration?.stop()

    fun dispose() {
        registration?.dispose()
        // Removing the handler stops the channel from answering "supported" after disposal.
        channel.setMethodCallHandler(null)
    }

    private interface Registration {
        fun start()
        fun stop()
        fun dispose()
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private class Api34(
        private val activity: Activity,
        onCapture: () -> Unit,
    ) : Registration {
        /**
         * callback is declared after state, which works because the register and unregister
         * lambdas read it only when they run.
         */
        private val state = ScreenCaptureRegistration(
            {
                activity.registerScreenCaptureCallback(
                    activity.mainExecutor,
                    callback,
                )
                Log.i("ObnorenScreenshot", "screenshot_callback_registered")
            },
            { activity.unregisterScreenCaptureCallback(callback) },
            { code, error -> Log.w("ObnorenScreenshot", code, error) },
        )
        private val callback: Activity.ScreenCaptureCallback = Activity.ScreenCaptureCallback {
            // A capture delivered after stop or after a failed start is ignored, because active is
            // false then.
            if (state.active) {
                onCapture()
            }
        }

        override fun start() = state.start()

        override fun stop() = state.stop()

        override fun dispose() = state.dispose()
    }
}
