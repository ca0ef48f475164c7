/*
 * Checks the voice sample flow: a mock server returns a fixed tone-plus-noise clip as base64
 * inline audio, VoicePreview.play fetches it with the stored key, and an AudioTrack listener
 * captures what is played. The test expects cleaned bytes to be played, raw bytes to be cached,
 * and a repeat play to reuse the cache.
 */
package com.dravinix.ayra

import android.media.AudioTrack
import android.util.Base64
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import stubs.serve

/** 24 kHz mono 16-bit PCM: ek sur aur us par sarsarahat. */
fun tonePlusHiss(n: Int, tone: Double = 6000.0, hiss: Int = 2000, seed: Int = 7): ByteArray {
    // The fixed seed makes the noise, and so the whole clip, identical on every call, which lets
    // the test rebuild the expected output with Clean().process(raw).
    val r = Random(seed); val b = ByteArray(2 * n)
    for (k in 0 until n) {
        // A 440 Hz sine of amplitude 6000 plus noise in -2000..2000 stays within plus or minus
        // 8000, well inside the 16-bit range.
        val v = (tone * sin(2 * Math.PI * 440 * k / 24000) + r.nextInt(-hiss, hiss + 1)).toInt()
        b[2 * k] = v.toByte(); b[2 * k + 1] = (v shr 8).toByte()
    }
    return b
}

@RunWith(RobolectricTestRunner::class)
class VoicePreviewTest {
    private val raw = tonePlusHiss(12_000)
    private val server = serve {
        MockResponse().setBody("""{"candidates":[{"content":{"parts":[{"inlineData":{"mimeType":"audio/L16;codec=pcm;rate=24000","data":"${Base64.encodeToString(raw, Base64.NO_WRAP)}"}}]}}]}""")
    }
    private val played = LinkedBlockingQueue<Pair<AudioTrack, ByteArray>>()
    private val ear = ShadowAudioTrack.OnAudioDataWrittenListener { t, data, _ -> played.add(t to data) }

    @After fun down() { ShadowAudioTrack.removeAudioDataListener(ear); server.shutdown() }

    @Test fun sampleIsFetchedCachedAndPlayedClean() {
        val app = RuntimeEnvironment.getApplication()
        val p = Prefs(app).apply { geminiKey = "k1" }
        ShadowAudioTrack.addAudioDataListener(ear)
        VoicePreview.play(app, p, "Kore", true)
        val (track, data) = played.poll(10, TimeUnit.SECONDS)!!
        val rq = server.takeRequest()
        assertEquals("/v1beta/models/gemini-3.8-flash-tts:generateContent" to "k1", rq.path to rq.getHeader("x-goog-api-key"))
        assertArrayEquals(Clean().process(raw), data)
        // Fails if Clean leaves this noisy clip unchanged, so the check above cannot pass
        // trivially.
        assertFalse(data.contentEquals(raw))
        for (i in 0..50) if (track.playState != AudioTrack.PLAYSTATE_PLAYING) Thread.sleep(20)
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
        // The cache keeps the raw download, not the cleaned bytes, under filesDir/voice_prev with
        // an f_ prefix on the voice name.
        assertArrayEquals(raw, File(app.filesDir, "voice_prev/f_Kore.pcm").readBytes())
        // dobara: cache se, server se nahi
        Thread.sleep(200)
        VoicePreview.play(app, p, "Kore", true)
        assertArrayEquals(Clean().process(raw), played.poll(10, TimeUnit.SECONDS)!!.second)
        assertEquals(1, server.requestCount)
    }
}
