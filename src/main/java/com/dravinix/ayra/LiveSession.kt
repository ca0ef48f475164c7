/*
 * Runs one spoken conversation over a live WebSocket. start() picks a model and connects, and the
 * socket listener hands each server frame to frame(), which handles setup completion, transcripts,
 * audio, tool calls, cancellations and resumption handles. Three threads share the session state:
 * mic() streams 16 kHz PCM once setup is complete, player() drains the play queue into an
 * AudioTrack, and clock() charges usage, watches for silence and reconnects after a drop. The gen
 * counter lets each reconnect orphan the old socket's callbacks. The alive flag gates every loop,
 * so stop() winds all threads down.
 */
package com.dravinix.ayra

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sqrt
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

// tools treated as quiet during a live session
internal val QUIET_TOOLS = setOf("read_screen", "tap", "tap_at", "scroll", "scroll_to",
    "swipe", "long_press",
    "type_text", "press_enter",
    "remember", "recall", "get_time", "phone_status")
/**
 * When lastTalk is more than 45 s old, clock() fires onIdle and resets lastTalk, so it fires at
 * most once per further 45 s of silence.
 */
internal const val IDLE_MS = 45_000L
/**
 * Measured from dropAt. start() also sets dropAt, so the first setupComplete must arrive within 60
 * s or the session ends.
 */
internal const val DROP_MS = 60_000L

// words for the echo heuristic: lowercased runs of letters, marks and digits,
// so it works for any script
internal fun echoWords(s: String) =
    Regex("[\\p{L}\\p{M}\\p{N}]+").findAll(s.lowercase()).map { it.value }.toList()

// echo heuristic: do the first 7 words of post share at least two word
// 3-grams with pre?
internal fun isEcho(pre: String, post: String): Boolean {
    val w1 = echoWords(pre)
    // Capping post at seven words means at most five 3-grams are tested, however long the
    // transcript is.
    val w2 = echoWords(post).take(7)
    // With fewer than three words on either side there is no 3-gram to compare, so the answer is
    // false.
    if (w1.size < 3 || w2.size < 3) return false
    // Example: pre "turn on the light now" gives {"turn on the", "on the light", "the light now"}.
    // Post "on the light now please" yields "on the light", "the light now" and "light now
    // please". Two of these match, so it counts as an echo.
    val grams = w1.windowed(3).mapTo(HashSet()) { it.joinToString(" ") }
    return w2.windowed(3).count { it.joinToString(" ") in grams } >= 2
}

/**
 * Gemini Live se awaaz ki baat-cheet: mic ki awaaz WebSocket par jaati hai, jawab ki awaaz
 * (ya Expressive ki bani hui) AudioTrack par bajti hai, tools beech mein chalte hain.
 * Saari suni-boli lines Bus aur Memory mein jaati hain.
 */
class LiveSession(
    private val ctx: Context,
    private val prefs: Prefs,
    private val mem: Memory,
    private val greet: Boolean,
    private val handoff: String?,
) {
    /**
     * Called from worker threads (clock, tool and socket threads), not the main thread.
     */
    var onIdle: (() -> Unit)? = null
    /**
     * Receives either the user's transcript line or the message argument of a switch_character
     * call.
     */
    var onSwitch: ((String) -> Unit)? = null

    private val tools = Tools(ctx, mem, prefs)
    private val female = prefs.female
    private val me = if (female) "ayra" else "ayaan"        // chat log mein hamara role
    private val user = prefs.userName.ifBlank { "Aap" }
    /**
     * alive gates every loop and listener callback; stopped only ensures stop() runs its body
     * once.
     */
    @Volatile private var alive = false
    @Volatile private var stopped = false
    @Volatile private var ws: WebSocket? = null
    /**
     * connect(), reconnect() and stop() all move gen on. A listener keeps its own copy and ignores
     * events once gen differs.
     */
    @Volatile private var gen = 0                            // har connection ka number; purane ke events chhod do
    /**
     * While false, send() drops every message, so audio or images sent before setupComplete are
     * lost rather than queued.
     */
    @Volatile private var ready = false                      // setupComplete aa chuka
    /**
     * Set and cleared only by player(). It is true while chunks arrive and false after a 300 ms
     * poll comes back empty.
     */
    @Volatile private var speaking = false
    @Volatile private var track: AudioTrack? = null
    @Volatile private var exp: Expressive? = null
    @Volatile private var model = ""
    @Volatile private var handle = ""                        // sessionResumption ka handle
    /**
     * Ensures the mic thread and the opening turn happen once. A reconnect's setupComplete only
     * resets state.
     */
    private var opened = false                               // pehli baari ho chuki
    /**
     * Receives decoded server audio in AUDIO mode and Expressive output in TEXT mode. flush() and
     * stop() clear it.
     */
    private val play = LinkedBlockingQueue<ByteArray>()
    private val heard = StringBuilder()                      // user ke alfaaz, is turn ke
    private val said = StringBuilder()                       // hamara jawab, is turn ka
    private var lastReply = ""
    private val lines = mutableListOf<String>()              // is baat ki user lines, diary ke liye
    private val cut = ConcurrentHashMap.newKeySet<String>()  // tok diye gaye tool calls
    /**
     * Number of tool calls in progress. While it is above zero, clock() treats the session as
     * active.
     */
    private val busy = AtomicInteger()
    @Volatile private var lastTalk = 0L
    @Volatile private var dropAt = 0L                        // connection kab toota (0 = theek hai)
    /**
     * Earliest time clock() may reconnect. It is 0 after a quota error, so the next model is tried
     * at once.
     */
    @Volatile private var retryAt = 0L

    fun start() {
        // A blank key or no free time ends the session before anything opens; end() still runs
        // stop().
        if (prefs.geminiKey.isBlank()) return end("Gemini API key nahi hai — Settings mein apni key daalein.")
        if (Plan.secondsLeft(prefs) == 0) return end(OUT_OF_TIME)
        // Registering as cur lets the companion's applyGain and selfSpeaking reach this session.
        alive = true; cur = this; lastTalk = now(); dropAt = now()
        // Expressive must exist before connect(), because setup() reads exp to choose TEXT over
        // AUDIO responses. Its failure callback runs down().
        if (prefs.expressive && Expressive.available())
            exp = Expressive({ prefs.geminiKey }, { prefs.activeVoice }, { play.offer(it) }) { down() }
        // connect() returns false only after it has already ended the session, so no threads
        // start.
        if (!connect()) return
        Thread(::player, "ayra-play").start()
        Thread(::clock, "ayra-clock").start()
    }

    fun stop() {
        // The synchronized check makes teardown run once, even when end() reaches it from several
        // threads.
        synchronized(this) { if (stopped) return; stopped = true }
        // Clearing alive and bumping gen makes the listener ignore late events from the closing
        // socket.
        alive = false; ready = false; gen++
        ws?.close(1000, null); ws = null
        play.clear(); exp?.close()
        if (cur === this) cur = null
        // mic aur track apne threads khud band karte hain
        val ours = synchronized(lines) { lines.toList() }
        // Passes the user lines gathered by turnDone and the second field of the newest diary
        // entry to Rules.localDil. A non-null result becomes a new diary entry.
        Rules.localDil(ours, user, mem.diary(1).lastOrNull()?.second)?.let { mem.addDiary(it) }
    }

    fun sendImage(jpeg: ByteArray, note: String, kind: String = "camera") = image(jpeg, note, kind, true)

    // tasveer aur us ki baat aik user turn mein; done=false ho to model abhi jawab nahi deta
    private fun image(jpeg: ByteArray, note: String, kind: String, done: Boolean) {
        // The JPEG is sent as base64 inline data without line breaks, followed by a text part. A
        // blank note gets a default prompt.
        val parts = JSONArray()
            .put(JSONObject().put("inlineData", JSONObject().put("mimeType", "image/jpeg")
                .put("data", Base64.encodeToString(jpeg, Base64.NO_WRAP))))
            .put(JSONObject().put("text", note.ifBlank { "Yeh dekho." }))
        // With done false, as for look_camera, the turn stays open, and the tool response sent
        // next completes it.
        send(JSONObject().put("clientContent", JSONObject()
            .put("turns", JSONArray().put(JSONObject().put("role", "user").put("parts", parts)))
            .put("turnComplete", done)))
        mem.addChat("user", if (kind == "share") "Tasveer share ki" else "Camera se tasveer dikhayi")
    }

    private fun now() = System.currentTimeMillis()
    // setupComplete se pehle kuch nahi bhejte
    private fun send(o: JSONObject) { if (ready) ws?.send(o.toString()) }

    // Bus par batao aur session khatam
    private fun end(msg: String) {
        // The error state is posted before stop() tears the session down.
        Bus.set(Bus.State.ERROR, msg)
        stop()
        AyraService.endLive(ctx)
    }

    // pehla model jis ki hadd khatam nahi, us se naya connection
    private fun connect(): Boolean {
        // The preferred model comes first, then the fallbacks. The first one whose exhaustedUntil
        // time has passed is used. If none qualifies, the session ends and false is returned.
        val m = (listOf(prefs.model) + Prefs.FALLBACK_MODELS).firstOrNull { prefs.exhaustedUntil(it) <= now() }
            ?: run { end("Aaj sab models ki hadd poori ho gayi — thori der baad baat karein."); return false }
        if (m != model) handle = ""                          // handle sirf usi model ka
        model = m; ready = false
        Bus.set(Bus.State.CONNECTING)
        // The setup JSON is built once here and sent from onOpen, so later changes to exp or
        // handle only apply on the next connect().
        val setup = setup()
        // The listener captures g; mine() compares it with gen so callbacks from any earlier
        // socket are dropped.
        val g = ++gen
        val url = "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta." +
            "GenerativeService.BidiGenerateContent?key=${prefs.geminiKey}"
        // The shared client has no read timeout and pings every 20 s, so a quiet but open socket
        // stays up.
        ws = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            fun mine() = g == gen && alive
            override fun onOpen(w: WebSocket, r: Response) { if (mine()) w.send(setup) }
            override fun onMessage(w: WebSocket, text: String) { if (mine()) frame(text) }
            override fun onMessage(w: WebSocket, bytes: ByteString) { if (mine()) frame(bytes.utf8()) }
            // The server's close is answered with a normal close. Only the current socket is
            // treated as lost.
            override fun onClosing(w: WebSocket, code: Int, reason: String) {
                w.close(1000, null); if (mine()) lost(reason)
            }
            override fun onFailure(w: WebSocket, t: Throwable, r: Response?) { if (mine()) lost(t.toString()) }
        })
        // true means a socket was requested, not that it opened. Failures arrive later through
        // lost().
        return true
    }

    private fun setup(): String {
        // With Expressive the model is asked for TEXT and speech is produced locally, so no speech
        // config is sent.
        val x = exp != null
        val cfg = JSONObject().put("responseModalities", JSONArray().put(if (x) "TEXT" else "AUDIO"))
        if (!x) cfg.put("speechConfig", JSONObject().put("voiceConfig",
            JSONObject().put("prebuiltVoiceConfig", JSONObject().put("voiceName", prefs.activeVoice))))
        // Reminder and note descriptions are read once per connect and embedded in the system
        // instruction.
        val library = Reminders.describeAll(ctx) + "\n" + Reminders.describeNotes(ctx, "")
        // Empty transcription objects switch transcripts on. The handle is offered only when one
        // is saved, and the model gets a models/ prefix if it lacks one.
        return JSONObject().put("setup", JSONObject()
            .put("model", if (model.startsWith("models/")) model else "models/$model")
            .put("generationConfig", cfg)
            .put("systemInstruction", JSONObject().put("parts",
                JSONArray().put(JSONObject().put("text", Persona.build(prefs, mem, x, library)))))
            .put("tools", JSONArray().put(JSONObject().put("functionDeclarations", tools.declarations())))
            .put("inputAudioTranscription", JSONObject())
            .put("outputAudioTranscription", JSONObject())
            .put("sessionResumption", JSONObject().apply { if (handle.isNotEmpty()) put("handle", handle) })
            .put("contextWindowCompression", JSONObject().put("slidingWindow", JSONObject()))
        ).toString()
    }

    // connection gaya: hadd wali wajah ho to agla model, warna thori der baad dobara
    private fun lost(reason: String) {
        // Clearing ws lets clock() notice the drop and call connect() once retryAt has passed.
        ws = null; ready = false
        // A case-insensitive quota or exhausted reason marks the model exhausted for an hour and
        // retries at once, so connect() moves to the next model. Reasons mentioning concurrent
        // retry the same model after 1.5 s.
        if (Regex("(?i)quota|exhausted").containsMatchIn(reason) && !reason.contains("concurrent", true)) {
            prefs.markExhausted(model, now() + 3_600_000L)
            retryAt = 0L
        } else retryAt = now() + 1500
        // Only the first failure sets dropAt, so repeated failures count toward one DROP_MS window
        // until setupComplete clears it.
        if (dropAt == 0L) dropAt = now()
    }

    // Expressive ki TTS ki hadd: baaqi baat model ki apni awaaz mein
    private fun down() {
        // Ignored once the session is over or Expressive is already gone, so later failures do not
        // reconnect again.
        if (exp == null || !alive) return
        exp?.close(); exp = null
        // Without exp, the rebuilt setup asks for AUDIO output with a speech config.
        reconnect()
    }

    // purana connection chhod kar (us ke events ab nahi ginte) naya
    private fun reconnect() { gen++; ws?.close(1000, null); ws = null; connect() }

    private fun frame(text: String) {
        val o = try { JSONObject(text) } catch (_: Exception) { return }
        // One frame may carry several of these keys, and they are handled in this order.
        if (o.has("setupComplete")) setupDone()
        o.optJSONObject("serverContent")?.let { content(it) }
        // Each toolCall message gets its own thread, so the socket thread is not blocked while
        // tools run.
        o.optJSONObject("toolCall")?.optJSONArray("functionCalls")?.let { a ->
            // ek turn ke kaam ek ke baad ek, aane ki tarteeb se — saath chalte to store mein likha kho jata
            Thread { for (i in 0 until a.length()) a.optJSONObject(i)?.let { c -> tool(c) } }.start()
        }
        // Cancelled ids are only recorded. A running tool continues, and tool() drops its result
        // afterward.
        o.optJSONObject("toolCallCancellation")?.optJSONArray("ids")?.let { a ->
            for (i in 0 until a.length()) cut.add(a.optString(i))
        }
        // A handle is kept only when the server marks the session resumable. The next setup sends
        // it.
        o.optJSONObject("sessionResumptionUpdate")?.let {
            if (it.optBoolean("resumable")) handle = it.optString("newHandle")
        }
        // server jaane wala hai: usi setup se naya connection
        if (o.has("goAway")) reconnect()
    }

    private fun setupDone() {
        // Clearing dropAt closes the outage window, and lastTalk restarts the idle timer.
        ready = true; dropAt = 0L; lastTalk = now()
        Bus.set(Bus.State.LISTENING)
        // On a reconnect the mic is already running and no opening turn is sent again.
        if (opened) return
        opened = true
        Thread(::mic, "ayra-mic").start()
        // A stored care opener is used only if non-blank and Rules.pendingFresh accepts its age in
        // milliseconds.
        val fresh = prefs.careOpener.takeIf { it.isNotBlank() && Rules.pendingFresh(now() - prefs.careOpenerAt) }
        // It is consumed only when it will actually be sent; a handoff takes priority and leaves
        // it stored.
        if (handoff == null && fresh != null) prefs.careOpener = ""
        // Priority is handoff, then the fresh opener, then GREET if greet is set; otherwise no
        // opening turn is sent.
        val first = handoff ?: fresh ?: if (greet) GREET else return
        send(JSONObject().put("clientContent", JSONObject()
            .put("turns", JSONArray().put(JSONObject().put("role", "user")
                .put("parts", JSONArray().put(JSONObject().put("text", first)))))
            .put("turnComplete", true)))
    }

    private fun content(sc: JSONObject) {
        // Runs first, so audio arriving in the same frame after an interruption is still queued.
        if (sc.optBoolean("interrupted")) flush()
        // Transcript pieces are appended raw and shown trimmed, and lastTalk keeps the idle timer
        // quiet while the user speaks.
        sc.optJSONObject("inputTranscription")?.optString("text")?.takeIf { it.isNotEmpty() }?.let {
            heard.append(it); lastTalk = now(); Bus.partial("user", heard.toString().trim())
        }
        sc.optJSONObject("outputTranscription")?.optString("text")?.takeIf { it.isNotEmpty() }?.let { reply(it) }
        val parts = sc.optJSONObject("modelTurn")?.optJSONArray("parts")
        for (i in 0 until (parts?.length() ?: 0)) {
            val p = parts!!.optJSONObject(i) ?: continue
            p.optJSONObject("inlineData")?.optString("data")?.takeIf { it.isNotEmpty() }
                ?.let { play.offer(Base64.decode(it, Base64.DEFAULT)) }
            // TEXT wale session mein jawab yahin aata hai; Expressive usay bolti hai
            val x = exp
            val t = p.optString("text")
            // Thought parts are skipped. The first text of a turn (said still empty) opens a new
            // Expressive turn before being fed.
            if (x != null && t.isNotEmpty() && !p.optBoolean("thought")) {
                if (said.isEmpty()) x.newTurn()
                x.feed(t); reply(t)
            }
        }
        if (sc.optBoolean("generationComplete")) exp?.endTurn()
        // Only turnComplete commits the lines; generationComplete just ends the Expressive turn.
        if (sc.optBoolean("turnComplete")) { exp?.endTurn(); turnDone() }
    }

    private fun reply(t: String) {
        said.append(t); lastTalk = now()
        // The partial shows the cleaned reply so far, not just the newest fragment.
        Bus.partial(me, Persona.cleanLine(said.toString()))
    }

    // turn poora: dono lines likho; apni hi awaaz ki goonj chhod do; saathi ko bulaya ho to switch
    private fun turnDone() {
        // Both buffers reset here, so the next turn starts empty even when a line is not logged.
        val u = heard.toString().trim(); heard.setLength(0)
        val a = Persona.cleanLine(said.toString()); said.setLength(0)
        // A user line sharing two 3-grams with the last reply is taken as the reply picked up by
        // the mic and is neither shown nor saved.
        if (u.isNotEmpty() && !isEcho(lastReply, u)) {
            Bus.line("user", u); mem.addChat("user", u)
            synchronized(lines) { lines.add("$user: $u") }
            // Asks Rules.wantsSwitch about the other character's name, and only when switching is
            // allowed.
            if (prefs.saathiAllowed && Rules.wantsSwitch(u, listOf(prefs.nameOf(!female)))) onSwitch?.invoke(u)
        }
        // lastReply changes only for non-empty replies, so the echo check compares against the
        // latest spoken answer.
        if (a.isNotEmpty()) { Bus.line(me, a); mem.addChat(me, a); lastReply = a }
    }

    // barge-in: jo bajna baaqi hai woh sab phenk do
    private fun flush() {
        play.clear(); exp?.reset()
        // Pause and flush discard audio already handed to the track, and play() resumes it for
        // later chunks. Errors from a released track are ignored.
        track?.let { try { it.pause(); it.flush(); it.play() } catch (_: Exception) {} }
    }

    private fun tool(c: JSONObject) {
        val id = c.optString("id"); val name = c.optString("name")
        val args = c.optJSONObject("args") ?: JSONObject()
        // Tools outside QUIET_TOOLS show a status partial and are logged to chat.
        val loud = name !in QUIET_TOOLS
        if (loud) Bus.partial("kaam", "$name…")
        // busy and lastTalk are restored in finally, so a throwing tool still releases its count.
        busy.incrementAndGet()
        val res = try {
            // switch_character is answered here without Tools. look_camera runs with
            // LookWait.inTool set, which is cleared in finally even on error.
            when (name) {
                "switch_character" -> JSONObject().put("ok", true).put("result",
                    if (prefs.saathiAllowed) "${prefs.nameOf(!female)} ko bula liya — ab baat wohi karega." else Rules.lockedSay())
                "look_camera" -> { LookWait.inTool = true; try { tools.run(name, args) } finally { LookWait.inTool = false } }
                else -> tools.run(name, args)
            }
        } finally { busy.decrementAndGet(); lastTalk = now() }
        // Once the session has stopped, results are neither sent nor logged.
        if (!alive) return
        // The log line holds the time, tool name, args and up to 160 characters of the result, or
        // of the error when there is no result.
        val did = SimpleDateFormat("h:mm a", Locale.ENGLISH).format(Date()) + " $name $args → " +
            res.optString("result", res.optString("error")).take(160)
        // A cancelled call sends no response. A loud one is logged as interrupted by the user.
        if (cut.remove(id)) { if (loud) mem.addChat("kaam", "$did — $user ne beech mein tok diya"); return }
        // look_camera ki tasveer jawab se pehle, taake model usay "upar" dekhe
        if (name == "look_camera") LookWait.takeReady()?.let { (j, q) -> image(j, q, "camera", false) }
        send(JSONObject().put("toolResponse", JSONObject().put("functionResponses", JSONArray()
            .put(JSONObject().put("id", id).put("name", name).put("response", res)))))
        if (loud) mem.addChat("kaam", did)
        // Polls every 100 ms for up to 6 s while audio is playing or queued, so the short handoff
        // line finishes before onSwitch runs.
        if (name == "switch_character" && prefs.saathiAllowed) {
            // pehle apna chhota jumla bol lein, phir saathi aaye
            val until = now() + 6000
            while (alive && (speaking || play.isNotEmpty()) && now() < until) Thread.sleep(100)
            onSwitch?.invoke(args.optString("message"))
        }
    }

    private fun mic() {
        val size = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val r = try {
            // The buffer is at least 6400 bytes, twice one 3200-byte read.
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size.coerceAtLeast(3200) * 2)
        } catch (_: Exception) { null }
        // A recorder that fails or does not initialise ends the whole session.
        if (r == null || r.state != AudioRecord.STATE_INITIALIZED) {
            r?.release(); return end("Mic nahi khula — mic ki ijazat dein.")
        }
        // 3200 bytes is 1600 16-bit samples, which is 100 ms at 16 kHz mono.
        val buf = ByteArray(3200)                            // 100 ms
        try {
            r.startRecording()
            while (alive) {
                val n = r.read(buf, 0, buf.size)
                // A zero or negative read backs off for 20 ms instead of spinning.
                if (n <= 0) { Thread.sleep(20); continue }
                val lv = level(buf, n)
                // When strongBargeIn is on, a level above 0.6 while speaking flushes playback
                // locally.
                Bus.level(lv)
                // zor se bolein to Ayra foran chup (server ke barge-in se pehle)
                if (prefs.strongBargeIn && speaking && lv > 0.6f) flush()
                // Audio read before setupComplete or during a reconnect is discarded, not
                // buffered.
                if (ready) send(JSONObject().put("realtimeInput", JSONObject().put("audio", JSONObject()
                    .put("data", Base64.encodeToString(buf, 0, n, Base64.NO_WRAP))
                    .put("mimeType", "audio/pcm;rate=16000"))))
            }
        } catch (_: Exception) {
        } finally { try { r.stop() } catch (_: Exception) {}; r.release() }
    }

    private fun player() {
        // Output is 24 kHz 16-bit mono. The buffer holds at least 9600 bytes, which is 200 ms.
        // outStream chooses music or voice-call routing.
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(outStream(prefs)).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(24000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(AudioTrack.getMinBufferSize(24000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(9600))
            .setTransferMode(AudioTrack.MODE_STREAM).build()
        val clean = Clean()                                  // is stream ka apna filter
        try {
            // track is published only after play(), so flush() and applyGain act on a started
            // track.
            t.setVolume(prefs.ayraGain); t.play(); track = t
            while (alive) {
                val b = play.poll(300, TimeUnit.MILLISECONDS)
                if (b == null) {
                    // An empty 300 ms poll ends speaking, and LISTENING is posted only while still
                    // connected.
                    if (speaking) { speaking = false; if (alive && ready) Bus.set(Bus.State.LISTENING) }
                    continue
                }
                if (!speaking) { speaking = true; Bus.set(Bus.State.SPEAKING) }
                // The level is measured on the bytes actually written, after the optional Clean
                // filter.
                val pcm = if (prefs.cleanVoice) clean.process(b) else b
                t.write(pcm, 0, pcm.size)
                Bus.out(level(pcm, pcm.size)); lastTalk = now()
            }
        } catch (_: Exception) {
        } finally {
            // track is cleared first, so flush() and applyGain stop reaching a track that is
            // shutting down.
            track = null; speaking = false
            try { t.stop() } catch (_: Exception) {}
            t.release()
        }
    }

    // har second: muft waqt ka hisaab, chup ka waqt, toote connection ki wapsi
    private fun clock() {
        while (alive) {
            try { Thread.sleep(1000) } catch (_: InterruptedException) {}
            if (!alive) return
            // Usage is charged only while connected, and reaching zero seconds ends the session.
            if (ready) {
                Plan.addUsage(prefs, 1)
                if (Plan.secondsLeft(prefs) == 0) return end(OUT_OF_TIME)
            }
            // A running tool counts as activity, so a long tool call does not trigger onIdle.
            if (busy.get() > 0) lastTalk = now()
            if (now() - lastTalk > IDLE_MS) { lastTalk = now(); onIdle?.invoke() }
            if (dropAt > 0L && now() - dropAt > DROP_MS)
                return end("Internet ka rabta toot gaya — thori der baad dobara koshish karein.")
            // Retries only while no socket exists and retryAt has passed. Each attempt sets ws, so
            // the next waits until lost() clears it.
            if (dropAt > 0L && ws == null && now() >= retryAt) connect()
        }
    }

    // 16-bit PCM ki awaaz 0..1
    private fun level(b: ByteArray, n: Int): Float {
        var sum = 0.0
        // Sums the squares of the n/2 values returned by pcmSample.
        for (k in 0 until n / 2) {
            val v = pcmSample(b, k).toDouble()
            sum += v * v
        }
        // The RMS is divided by 10,000 and capped at 1. An RMS of 5,000 gives 0.5, and under two
        // bytes gives 0 without dividing.
        return if (n < 2) 0f else (sqrt(sum / (n / 2)) / 10_000).toFloat().coerceAtMost(1f)
    }

    companion object {
        private const val OUT_OF_TIME = "Aaj ka muft waqt khatam ho gaya — kal phir baat karenge."
        private const val GREET = "(Andar ki hidayat — is ka zikr mat karo, awaaz mein mat dohrao.) " +
            "User ne abhi tumhein bulaya hai: aik chhota, garam salaam karo (har dafa alag) aur suno."
        /**
         * stop() clears this only if it still points to that session, so an older session stopping
         * leaves a newer one registered.
         */
        @Volatile private var cur: LiveSession? = null       // abhi chalne wala session
        private val http = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS).build()

        fun outStream(p: Prefs): Int =
            if (p.hdVoice) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL
        /**
         * Errors from a released track are swallowed.
         */
        fun applyGain(gain: Float) { try { cur?.track?.setVolume(gain) } catch (_: Exception) {} }
        /**
         * False when no session is running.
         */
        fun selfSpeaking(): Boolean = cur?.speaking == true
    }
}
