package com.obnoren.obnoren_mobile

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Launches MainActivity from its launcher intent, as Android does. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    val start = intent ?: Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.obnoren.obnoren_mobile", MainActivity::class.java.name)
    return Robolectric.buildActivity(MainActivity::class.java, start).setup()
}

/** One answer to a call from Dart: success value, error code, or notImplemented. */
class Answer : MethodChannel.Result {
    @Volatile var done = false
    @Volatile var value: Any? = null
    @Volatile var error: String? = null
    @Volatile var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        error = errorCode; value = errorMessage; done = true
    }
    override fun notImplemented() { notImplemented = true; done = true }
}

/** Runs the main looper until [condition] holds, for at most [ms] of real time. */
fun idleUntil(ms: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + ms
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail("timed out")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Dart invokes [method] on a com.obnoren.mobile/ channel and waits for the answer. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Answer {
    val answer = Answer()
    flutterEngine.dartExecutor.callFromDart("com.obnoren.mobile/$channel", method, arguments, answer)
    idleUntil { answer.done }
    return answer
}

/** What native code invokes on a channel, as Dart receives it. */
fun MainActivity.listen(channel: String): MutableList<MethodCall> {
    val calls = java.util.Collections.synchronizedList(mutableListOf<MethodCall>())
    flutterEngine.dartExecutor.setDartHandler("com.obnoren.mobile/$channel") { call, result ->
        calls.add(call)
        result.success(null)
    }
    return calls
}
