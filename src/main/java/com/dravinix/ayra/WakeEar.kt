/*
 * Keeps a speech recognizer listening in a loop on the main looper and calls onWake once a
 * recognized phrase matches the name regex. start() sets the flag and posts mute plus the first
 * listen(). A result without a match, an error, or a throwing startListening schedules listen()
 * again through again(), which only re-posts while on is true. A match in check(), or a call to
 * stop(), clears on, cancels and destroys the recognizer and unmutes, which ends the loop. The
 * recognizer is built lazily and reused across rounds until an error or a wake discards it.
 */
package com.dravinix.ayra

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * "Hamesha suno" — phone ke speech recognizer (mumkin ho to on-device) se lagataar sunta hai
 * aur naam sunai dene par onWake chalata hai.
 *
 * Sunte waqt notification aur system awaaz mute rehti hai, rukne par wapas unmute.
 */
class WakeEar(private val ctx: Context, private val female: Boolean, private val onWake: () -> Unit) {

    /**
     * Written by whoever calls start/stop and read on the main looper; every restart path checks
     * it before doing anything.
     */
    @Volatile
    private var on = false

    /**
     * Null means the next listen() builds a fresh recognizer; it is only touched from code posted
     * to main.
     */
    private var rec: SpeechRecognizer? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Tracks whether this instance has muted the streams, so mute(true) and mute(false) each take
     * effect once.
     */
    private var muted = false
    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Jagane wale naam — Latin spellings \b ke saath, Urdu/Hindi script wale alternation ke
    // baad bina \b ke.
    private val names: Regex = if (female)
        /**
         * containsMatchIn is used, so the name may appear anywhere in a recognized string; (?i)
         * only matters for the Latin part.
         */
        Regex("(?i)\\b(ayra|aira|ayrah|aaira|eyra|ayara|aiera|irah|hey ira)\\b|آئرہ|آئرا|ایرا|عائرہ|آیرا|آئیرا|आयरा|ऐरा")
    else
        Regex("(?i)\\b(ayaan|ayan|aayan|ayyan)\\b|ایان|عیان|آیان|अयान")

    fun start() {
        // A second start() while running returns here, so only one listen loop exists.
        if (on) return
        on = true
        main.post { mute(true); listen() }
    }

    fun stop() {
        on = false // sabse pehle flag — matlab loop khud uth jaye to wapas na shuru karein
        // Teardown is posted behind any queued listen(); that listen returns at once because on is
        // already false.
        main.post {
            try { rec?.cancel() } catch (_: Exception) {}
            try { rec?.destroy() } catch (_: Exception) {}
            rec = null
            mute(false)
        }
    }

    private fun listen() {
        if (!on) return
        // With no recognition service the loop does not retry; it reports through Bus and stops.
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            Bus.set(Bus.State.ERROR, "Is phone par aawaaz pehchanne wala system (Google) nahi mila — 'Hamesha suno' nahi chal sakta.")
            stop(); return
        }
        if (rec == null) {
            // On API 31 and above the on-device recognizer is preferred when available, otherwise
            // the default service is used.
            rec = if (Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx))
                SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
            else SpeechRecognizer.createSpeechRecognizer(ctx)
            rec?.setRecognitionListener(listener)
        }
        // Each round asks for free-form ur-PK with partial results, up to 3 alternatives, and 1500
        // ms of silence to close an utterance.
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ur-PK")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L)
        // A throwing startListening keeps the same recognizer and retries after 800 ms.
        try { rec?.startListening(i) } catch (_: Exception) { again(800) }
    }

    private fun again(ms: Long) { if (on) main.postDelayed({ listen() }, ms) }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(p: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onBufferReceived(b: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(t: Int, p: Bundle?) {}
        // Maps rms to a 0..0.6 level, e.g. rms 4 gives (6/12)*0.6 = 0.3; rms at or below -2 gives
        // 0, at or above 10 gives 0.6.
        override fun onRmsChanged(rms: Float) { Bus.level((((rms + 2f) / 12f).coerceIn(0f, 1f)) * 0.6f) }
        // A final result with no name restarts after 150 ms; partial results only check, since the
        // final result or an error keeps the loop going.
        override fun onResults(b: Bundle?) { if (!check(b)) again(150) }
        override fun onPartialResults(b: Bundle?) { check(b) }
        override fun onError(e: Int) {
            when (e) {
                // Busy or client errors discard the recognizer so the next round, 1200 ms later,
                // creates a new one.
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_CLIENT -> {
                    try { rec?.destroy() } catch (_: Exception) {}
                    rec = null; again(1200)
                }
                // A missing mic permission is reported and not retried.
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> { Bus.set(Bus.State.ERROR, "Mic ki ijazat nahi."); stop() }
                else -> again(250)
            }
        }
    }

    /**
     * Returns true only when a wake happened; a null bundle or a missing result list yields false.
     */
    private fun check(b: Bundle?): Boolean {
        val arr = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: return false
        for (s in arr) {
            if (!names.containsMatchIn(s)) continue
            // on is cleared before teardown so no pending retry restarts listening, and sound is
            // restored before onWake runs.
            on = false
            try { rec?.cancel() } catch (_: Exception) {}
            try { rec?.destroy() } catch (_: Exception) {}
            rec = null
            mute(false)
            onWake()
            return true
        }
        return false
    }

    private fun mute(m: Boolean) {
        if (m == muted) return
        muted = m
        val dir = if (m) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
        try {
            // Flags 0 means no volume UI is shown; notification and system streams are switched
            // together.
            am.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, dir, 0)
            am.adjustStreamVolume(AudioManager.STREAM_SYSTEM, dir, 0)
        } catch (_: Exception) {}
    }
}
