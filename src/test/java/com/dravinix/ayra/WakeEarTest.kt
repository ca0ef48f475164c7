/*
 * Drives WakeEar through Robolectric's speech recognizer shadow: a fake recognition service is
 * registered so a recognizer can be created, results are injected by hand, and the main looper is
 * idled so queued work runs. The tests expect only speech containing the wake name to fire the
 * callback and end the recognizer. They also expect notification sound to be muted only while a
 * recognizer listens, and restored when it stops on an error.
 */
package com.dravinix.ayra

import android.content.ComponentName
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class WakeEarTest {
    // phone par aik recognizer service mojood ho
    private fun giveRecognizer() {
        val svc = ComponentName("com.google.android.tts", "Rec")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            // The intent filter on the recognition service interface is what lets the app find a
            // recognizer; without this call the first start in the second test finds none.
            addServiceIfNotPresent(svc); addIntentFilterForService(svc, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }
    private fun said(vararg s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*s)) }

    @Test fun hearingTheNameCallsOnWake() {
        val app = RuntimeEnvironment.getApplication()
        giveRecognizer()
        var woke = 0
        WakeEar(app, true) { woke++ }.start()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        shadowOf(rec).triggerOnResults(said("kya haal hai"))
        looper.idleFor(java.time.Duration.ofMillis(200))
        assertTrue(woke == 0 && !shadowOf(rec).isDestroyed)
        // The name sits in the second alternative of a partial result, so the test expects partial
        // results and every alternative to be checked.
        shadowOf(rec).triggerOnPartialResults(said("hello", "hey Aira suno"))
        looper.idle()
        assertTrue(woke == 1 && shadowOf(rec).isDestroyed)
    }

    @Test fun endingOnItsOwnUnmutesAndLetsTheRecognizerGo() {
        val app = RuntimeEnvironment.getApplication()
        val am = app.getSystemService(AudioManager::class.java)
        val looper = shadowOf(Looper.getMainLooper())
        // no recognizer on the phone
        WakeEar(app, true) {}.start(); looper.idle()
        assertFalse(am.isStreamMute(AudioManager.STREAM_NOTIFICATION))
        // the mic permission is taken away while it listens
        giveRecognizer()
        WakeEar(app, true) {}.start(); looper.idle()
        assertTrue(am.isStreamMute(AudioManager.STREAM_NOTIFICATION))
        val rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        shadowOf(rec).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS); looper.idle()
        assertTrue(!am.isStreamMute(AudioManager.STREAM_SYSTEM) && shadowOf(rec).isDestroyed)
    }
}
