/*
 * Drives the segmented speech channel against Robolectric's shadow SpeechRecognizer, acting as
 * Dart through activity.call and listen. The test registers a fake recognition service so the
 * activity has one to use, starts a session, fires segment, end and error callbacks on the newest
 * recognizer, and checks the events that come back on the same channel. Start must answer false
 * when no recognition service exists or a session already runs, and true again once an error or a
 * stop has ended the last session.
 */
package com.obnoren.obnoren_mobile

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SegmentedSpeechTest {
    /**
     * Registers a service that answers RecognitionService.SERVICE_INTERFACE in the shadow package
     * manager, so that a lookup for a recognition service finds one; until this runs, start is
     * expected to be refused.
     */
    private fun MainActivity.installRecognizer() {
        val service = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }

    /**
     * The newest recognizer is fetched first; then the main looper is idled so that work posted to
     * it has run before the shadow's recorded intent or listener is used.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Two candidates, the text and the text with a question mark; the events expect only the plain
     * text, so only the first candidate reaches Dart.
     */
    private fun segment(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text, "$text?"))
    }

    @Test
    fun segmentsThenEndReachDart() {
        val activity = launch().get()
        activity.installRecognizer()
        val events = activity.listen("segmented_speech")
        assertEquals(true, activity.call("segmented_speech", "start", "ru-RU").value)
        val recognizer = recognizer()
        val intent = recognizer.lastRecognizerIntent
        assertEquals("ru-RU", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // EXTRA_SEGMENTED_SESSION holds the key of the extra that ends each segment, here the
        // complete-silence length.
        assertEquals(
            RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
            intent.getStringExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION),
        )
        recognizer.triggerOnSegmentResults(segment("привет"))
        recognizer.triggerOnSegmentResults(segment("мир"))
        recognizer.triggerOnEndOfSegmentedSession()
        // Events may arrive after posting, so the test waits for all three; the end event has no
        // argument, hence the null in the list.
        idleUntil { events.size == 3 }
        assertEquals(listOf("segment", "segment", "end"), events.map { it.method })
        assertEquals(listOf("привет", "мир", null), events.map { it.arguments })
    }

    @Test
    fun startIsRefusedWithoutServiceOrWhileRunningAndErrorOrStopEndsSession() {
        val activity = launch().get()
        val events = activity.listen("segmented_speech")
        assertEquals(false, activity.call("segmented_speech", "start").value)
        activity.installRecognizer()
        assertEquals(true, activity.call("segmented_speech", "start").value)
        // A second start while the first session runs is refused.
        assertEquals(false, activity.call("segmented_speech", "start").value)
        // ERROR_NO_MATCH reaches Dart as an error event whose argument is the code itself.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idleUntil { events.isNotEmpty() }
        assertEquals("error", events[0].method)
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, events[0].arguments)
        // The error ended the session, so a new one may start; "stop" ends it as well.
        assertEquals(true, activity.call("segmented_speech", "start").value)
        activity.call("segmented_speech", "stop")
        // recognizer() returns the newest one, the one made by the start just above, which stop
        // must have destroyed.
        assertTrue(recognizer().isDestroyed)
        assertEquals(true, activity.call("segmented_speech", "start").value)
    }
}
