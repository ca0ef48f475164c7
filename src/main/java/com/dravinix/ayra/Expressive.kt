package com.dravinix.ayra

import android.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Expressive speech: cuts streamed model text into segments at sentence ends, turns bracketed
 * tags into audio tags or a speaking style, synthesizes each segment through the Gemini TTS
 * models in order and hands the PCM to [onPcm]. When every model is rate-limited it reports
 * through [onDown].
 */
class Expressive(
    private val key: () -> String,
    private val voice: () -> String,
    private val onPcm: (ByteArray) -> Unit,
    private val onDown: (String) -> Unit
) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS).build()
    private val q = LinkedBlockingQueue<Seg>()
    private val buf = StringBuilder()
    // Current mood label from the latest style tag; attached to every segment queued after it.
    @Volatile private var style = ""
    @Volatile private var alive = true

    init {
        // Worker: synthesizes queued segments in order and plays those still in the current turn.
        val t = Thread {
            while (alive) {
                // The timed poll lets the loop recheck alive at least every 300 ms after close().
                // An interrupt is treated like an empty poll.
                val first = (try { q.poll(300, TimeUnit.MILLISECONDS) } catch (e: InterruptedException) { null }) ?: continue
                // Drop segments queued before the last reset.
                if (first.turn != turn) continue
                // After a turn's first call, merge queued neighbours of the same style, capped at 420 chars.
                val seg = if (sentThisTurn == 0) first else {
                    // Merging stops at the first neighbour from another turn or style, or one that
                    // would push the text past 420 chars. For example, 300 + 150 stays two calls.
                    var t = first
                    while (true) {
                        val nx = q.peek() ?: break
                        if (nx.turn != turn || nx.style != t.style || t.text.length + nx.text.length > 420) break
                        q.poll(); t = t.copy(text = "${t.text} ${nx.text}")
                    }; t
                }
                // This is counted before the call. So only a turn's first segment is always sent
                // alone, even while speak() is still failing.
                sentThisTurn++
                val pcm = speak(seg)
                // turn is checked again after synthesis, so audio for a segment that was in flight
                // during reset() is dropped.
                if (seg.turn == turn && pcm != null) onPcm(pcm)
            }
        }
        t.isDaemon = true; t.start()
    }

    // Text and audio tags waiting for a sentence end before they are queued.
    private val pending = StringBuilder()

    /** Streamed model text; keeps only what follows the last ctrl marker and cuts it at sentence ends. */
    fun feed(text: String) {
        synchronized(buf) {
            buf.append(text)
            val s = buf.toString()
            // Everything up to and including the last ctrl marker is discarded. Only the text
            // after it is cut.
            val last = Regex("<ctrl\\d+>").findAll(s).lastOrNull()
            if (last != null) {
                buf.setLength(0); buf.append(s.substring(last.range.last + 1))
            } else if (s.trimStart().startsWith("thought", true) && s.length < 4000) return
            cut(false)
        }
    }
    fun endTurn() { synchronized(buf) { cut(true); style = "" } }
    /**
     * Bumping turn invalidates queued segments and the one being synthesized.
     */
    fun reset() { synchronized(buf) { buf.setLength(0); pending.setLength(0); q.clear(); style=""; turn++; sentThisTurn = 0 } }
    /** Starts a fresh per-reply budget once nothing is left in the queue. */
    fun newTurn() {
        // While segments are still queued, the previous reply's count carries over.
        if (q.isEmpty()) sentThisTurn = 0
    }

    /** Stops the worker and drops queued segments. */
    fun close() { alive = false; q.clear() }

    private fun cut(all: Boolean) {
        var s = buf.toString()
        while (s.isNotEmpty()) {
            if (s[0] == '[') {
                // An unclosed tag stays in buf until its ']' arrives, even on endTurn().
                val e = s.indexOf(']'); if (e < 0) break
                // A tag is a sound (inlined as an audio tag), a style (letters and basic
                // punctuation, 1–81 chars), or anything else, which is kept as plain text without
                // brackets.
                val tag = s.substring(1, e).trim(); val snd = sound(tag)
                if (snd != null) pending.append(" <").append(snd).append("> ")
                else if (tag.isNotEmpty() && Regex("[A-Za-z][A-Za-z ,'\\-]{0,80}").matches(tag)) {
                    // A new style closes the pending text under the previous style.
                    if (pending.isNotBlank()) { push(pending.toString()); pending.setLength(0) }
                    style = tag
                } else pending.append(tag)
                s = s.substring(e + 1); continue
            }
            // A sentence ends at '.', '!', '?', the Arabic full stop or Arabic question mark when
            // followed by whitespace or the end, or at any newline. In "Hi. You", c is 4.
            val b = s.indexOf('['); val mb = Regex("[\u06d4.!?\u061f](\\s|$)|\\n").find(s); val c = mb?.let { it.range.last + 1 } ?: -1
            if (b >= 0 || c >= 0) {
                // A sentence end at or before the next tag is pushed first, so the tag applies to
                // the following text.
                if (c >= 0 && (b < 0 || c <= b)) {
                    val tail = s.substring(0, c); s = s.substring(c); pending.append(tail)
                    push(pending.toString()); pending.setLength(0)
                } else {
                    // Text before a tag waits in pending; the tag is handled on the next pass.
                    pending.append(s.substring(0, b)); s = s.substring(b)
                }
            } else {
                if (all) { pending.append(s); s = "" }
                break
            }
        }
        // The uncut remainder waits in buf for more streamed text.
        buf.setLength(0); buf.append(s)
        if (all && pending.isNotBlank()) { push(pending.toString()); pending.setLength(0) }
    }

    private fun push(t: String) {
        // Runs of whitespace collapse to one space, so " <laugh> " joins cleanly.
        val c = t.replace(Regex("\\s+"), " ").trim()
        // Content with no letters or digits is not worth a synthesis call.
        if (c.isEmpty() || c.none { it.isLetterOrDigit() }) return
        // The segment takes the style and turn current at push time.
        q.offer(Seg(style, c, turn))
    }

    private data class Seg(val style: String, val text: String, val turn: Int)
    @Volatile private var sentThisTurn = 0
    @Volatile private var turn = 0

    // Maps a bracketed tag to a supported audio tag: exact name, known alias, or a two-word
    // "adjective sound" form. Returns null when the tag is not a sound.
    private fun sound(inner: String): String? {
        // Non-letters are stripped first, so "*Laughs*" becomes "laughs" and maps to "laugh".
        val t = inner.lowercase().replace(Regex("[^a-z -]"), "").trim()
        if (t.isEmpty()) return null
        if (t in SOUNDS) return t
        val alias = mapOf("laughs" to "laugh", "laughing" to "laugh", "sighs" to "sigh",
            "sobs" to "sob", "sobbing" to "sob", "giggles" to "giggle", "giggling" to "giggle",
            "whisper" to "whispers", "whispering" to "whispers", "crying" to "cry",
            "pause" to "short pause", "chuckles" to "chuckle", "gasps" to "gasp",
            "sniff" to "breath", "sniffle" to "breath")
        alias[t]?.let { return it }
        // A comma marks a description, so it is never read as an "adjective sound" pair.
        if (',' in inner) return null
        val w = t.split(" ")
        // "soft laughs" becomes "laugh"; "heavy breath" already matched as an exact name.
        if (w.size == 2 && (w[1] in SOUNDS || w[1] in alias)) return alias[w[1]] ?: w[1]
        return null
    }

    private fun speak(seg: Seg): ByteArray? {
        val k = key(); if (k.isBlank()) return null
        // The shared pause covers every instance, and no model is tried.
        if (System.currentTimeMillis() < downUntil) { onDown("hadd"); return null }
        for (m in MODELS) {
            // A benched model is skipped until its time passes.
            val until = modelDown[m] ?: 0L; if (System.currentTimeMillis() < until) continue
            val part = JSONObject().put("text", seg.text)
            // With an empty seg.style the trailing "; " is trimmed, leaving BASE alone.
            if (seg.style.isNotBlank() || BASE.isNotBlank()) part.put("speechMetadata", JSONObject().put("style", "$BASE; ${seg.style}".trim(' ', ';')))
            val req = JSONObject()
                .put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", JSONArray().put(part))))
                .put("generationConfig", JSONObject()
                    .put("responseModalities", JSONArray().put("AUDIO"))
                    .put("speechConfig", JSONObject()
                        .put("voiceConfig", JSONObject()
                            .put("prebuiltVoiceConfig", JSONObject().put("voiceName", voice())))))
            val r = try { http.newCall(Request.Builder()
                .url("https://generativelanguage.googleapis.com/v1beta/models/$m:generateContent")
                .header("x-goog-api-key", k)
                .post(req.toString().toRequestBody("application/json".toMediaType())).build()).execute() }
            catch (e: Exception) { continue }
            try {
                r.use { resp ->
                    val body = resp.body?.string() ?: ""
                    // A daily quota benches the model for 6 hours, other rate limits for a minute.
                    if (resp.code == 429) {
                        modelDown[m] = System.currentTimeMillis() + (if (body.contains("PerDay")) 21_600_000L else 60_000L)
                    } else if (resp.code == 400 && body.contains("speech", true) && body.contains("metadata", true)) {
                        // A model that rejects speechMetadata is benched for the rest of the
                        // process.
                        modelDown[m] = Long.MAX_VALUE
                    } else if (resp.isSuccessful) {
                        // Returning inside use() still closes the response.
                        pcmFrom(body)?.let { return it }
                    }
                }
            } catch (e: Exception) { /* this model failed; try the next */ }
        }
        // Every model is benched: pause until the earliest one is back.
        if (MODELS.all { System.currentTimeMillis() < (modelDown[it] ?: 0L) }) {
            // A model benched with Long.MAX_VALUE only wins here if all are; then speech stays
            // down.
            downUntil = MODELS.minOf { modelDown[it] ?: 0L }
            onDown("hadd")
        }
        return null
    }

    private fun pcmFrom(json: String): ByteArray? {
        val parts = JSONObject(json).optJSONArray("candidates")
            ?.optJSONObject(0)
            ?.optJSONObject("content")
            ?.optJSONArray("parts") ?: return null
        for (i in 0 until parts.length()) {
            val data = parts.optJSONObject(i)?.optJSONObject("inlineData")?.optString("data")
            // The first part carrying non-empty inline data wins.
            if (!data.isNullOrEmpty()) return Base64.decode(data, Base64.DEFAULT)
        }
        return null
    }

    companion object {
        // Base voice direction, prefixed to every request's speechMetadata style.
        private const val BASE = "A young Pakistani woman speaking natural Urdu to the man she loves: warm, tender, curious and softly playful, soulful, a smile always close by. Real human emotion, never robotic. Clean voice, no hiss"

        val MODELS = listOf("gemini-3.8-flash-tts", "gemini-3.8-flash-lite-tts", "gemini-2.5-flash-preview-tts")
        /**
         * This is companion state, so it is shared by every Expressive instance.
         */
        @Volatile var downUntil = 0L
        private val modelDown = ConcurrentHashMap<String, Long>()
        fun available() = System.currentTimeMillis() >= downUntil
        val SOUNDS = setOf("argh", "breath", "heavy breath", "exhales",
            "cackle", "cheer", "chuckle", "cough", "cry", "gasp", "giggle", "groan",
            "laugh", "pant", "pff", "phew", "sigh", "snicker", "sob", "tsk",
            "whimper", "whispers", "yawn", "short pause", "long pause")
    }
}
