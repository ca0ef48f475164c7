package com.dravinix.ayra

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.Toast

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat voice ka namoona. Gemini ki TTS se bolwaa kar Clean se guzra hua 24 kHz PCM sunaata hai.
 * PCM files mein cache hota hai → dobara sunne par dobara generate nahi karna.
 */
object VoicePreview {
    /**
     * Generation can take a while, so reads may wait up to 40 seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).build()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var track: AudioTrack? = null
    @Volatile private var busy = false

    // Tried in order; the next one is used if a request fails or returns no audio.
    private val MODELS = listOf("gemini-3.8-flash-tts", "gemini-2.5-flash-preview-tts")

    // Aik fixed baat — sab voices ek jaisi, awaaz ka sirf farq sunai de.
    private fun line(name: String, f: Boolean) = if (f)
        "Say warmly, softly and lovingly, like a sweet young Pakistani woman: السلام علیکم... میں $name ہوں۔ آج سے میں ہمیشہ آپ کے ساتھ ہوں — بس آواز دیجیے گا۔"
    else "Say warmly and calmly, like a friendly young Pakistani man: السلام علیکم! میں $name ہوں۔ جب بھی ضرورت ہو، بس آواز دیجیے گا — میں حاضر ہوں۔"

    /** Cache file `f_<voice>.pcm` / `m_<voice>.pcm`; agar maujood hai to API nahi jaata. */
    fun play(ctx: Context, prefs: Prefs, voice: String, female: Boolean) {
        // Calls are ignored while an earlier one is still running. The finally block clears busy
        // on every exit, including the early returns.
        if (busy) return
        val dir = File(ctx.filesDir, "voice_prev").apply { mkdirs() }
        val cache = File(dir, "${if (female) "f" else "m"}_$voice.pcm")
        busy = true
        Thread {
            try {
                // The key is checked only when nothing is cached, so cached samples still play
                // with a blank key.
                if (!cache.exists()) {
                    if (prefs.geminiKey.isBlank()) { toast(ctx, "Namoona sunne ke liye pehle Gemini key daalein"); return@Thread }
                    toast(ctx, "$voice ki awaaz ban rahi hai…")
                    val pcm = make(prefs.geminiKey, voice, line(prefs.nameOf(female), female)) ?: run {
                        toast(ctx, "Namoona nahi bana — internet / key dekhein"); return@Thread
                    }
                    // The file is written only after audio arrives, so a failed attempt leaves no
                    // cache and retries next time.
                    cache.writeBytes(pcm)
                }
                playPcm(cache.readBytes())
            } catch (_: Exception) {
            } finally { busy = false }
        }.start()
    }

    /** Gemini से PCM लें; पहला मॉडल जो ऑडियो दे, वही। */
    private fun make(key: String, voice: String, text: String): ByteArray? {
        val body = JSONObject()
            .put("contents", JSONArray().put(JSONObject().put("parts", JSONArray().put(JSONObject().put("text", text)))))
            .put("generationConfig", JSONObject()
                .put("responseModalities", JSONArray().put("AUDIO"))
                .put("speechConfig", JSONObject().put("voiceConfig",
                    JSONObject().put("prebuiltVoiceConfig", JSONObject().put("voiceName", voice)))))
            .toString()
        // A non-success status, missing parts, empty data or an exception all move on to the next
        // model. Null is returned only after every model fails.
        for (m in MODELS) try {
            val rq = Request.Builder()
                .url("https://generativelanguage.googleapis.com/v1beta/models/$m:generateContent")
                .header("x-goog-api-key", key)
                .post(body.toRequestBody("application/json".toMediaType())).build()
            http.newCall(rq).execute().use { r ->
                if (!r.isSuccessful) return@use
                val root = JSONObject(r.body?.string().orEmpty())
                val parts = root.optJSONArray("candidates")?.optJSONObject(0)
                    ?.optJSONObject("content")?.optJSONArray("parts") ?: return@use
                for (i in 0 until parts.length()) {
                    // The first part with non-empty inline data wins, and later parts are ignored.
                    val d = parts.optJSONObject(i)?.optJSONObject("inlineData")?.optString("data") ?: ""
                    if (d.isNotEmpty()) return Base64.decode(d, Base64.DEFAULT)
                }
            }
        } catch (_: Exception) {}
        return null
    }

    // Clean से साफ़ करके 24 kHz mono 16-bit PCM चलाता है; पिछला track पहले बंद होता है।
    private fun playPcm(bytes: ByteArray) {
        // If Clean throws, the raw bytes play instead.
        val out = try { Clean().process(bytes) } catch (_: Exception) { bytes }
        // Any earlier preview is stopped and released before the new track starts.
        try { track?.stop(); track?.release() } catch (_: Exception) {}
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(24000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(out.size.coerceAtLeast(4096)).setTransferMode(AudioTrack.MODE_STATIC).build()
        t.write(out, 0, out.size); t.play(); track = t
    }

    /**
     * This is called from the worker thread, so the toast is posted to the main looper.
     */
    private fun toast(c: Context, s: String) = main.post { Toast.makeText(c.applicationContext, s, Toast.LENGTH_SHORT).show() }
}
