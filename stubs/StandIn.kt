/*
 * Stands in for the app's outside servers, all on one TLS port: generativelanguage.googleapis.com
 * (Gemini Live WebSocket and TTS generateContent), license.example (licence), api.open-meteo.com
 * (weather), lite.duckduckgo.com (search, and the pages it links to) and www.youtube.com (search).
 * The Live model cannot understand speech: lines typed on standard input say what the user said
 * (hear <text>), what the model answers (say <text>) and which tool it calls (call <tool> <json>).
 */
package stubs

import java.net.InetAddress
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Base64
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/** Starts the stand-in: one server, one dispatcher keyed by each request's host. */
fun standIn(): MockWebServer = serve { r ->
    val host = (r.getHeader(":authority") ?: r.getHeader("Host").orEmpty()).substringBefore(':')
    val url = r.requestUrl!!
    val path = url.encodedPath
    println("stand-in: ${r.method} $host$path")
    when {
        host == "generativelanguage.googleapis.com" && path.endsWith(".BidiGenerateContent") ->
            MockResponse().withWebSocketUpgrade(Live())
        host == "generativelanguage.googleapis.com" && path.endsWith(":generateContent") -> tts(r)
        host == "license.example" ->
            json("""{"ok":false,"code":"invalid","error":"This licence key is not valid."}""", 403)
        host == "api.open-meteo.com" && path == "/v1/forecast" -> weather(url)
        host == "lite.duckduckgo.com" && path.startsWith("/lite") -> html(search(url.queryParameter("q").orEmpty()))
        host == "lite.duckduckgo.com" && path.startsWith("/page/") ->
            PAGES.find { it.slug == path.removePrefix("/page/") }?.let { html(it.html()) } ?: html("Not found", 404)
        host == "www.youtube.com" && path == "/results" -> html(youtube(url.queryParameter("search_query").orEmpty()))
        else -> html("Not found", 404)
    }
}

/** Runs the stand-in until stopped; standard input drives the Live model. */
fun main() {
    val server = standIn()
    println("stand-in up on ${InetAddress.getByName(server.hostName).hostAddress}:443; type: hear <text> | say <text> | call <tool> <json args>")
    generateSequence(::readLine).forEach(::type)
    println("stand-in: standard input closed; serving until stopped")
    Thread.sleep(Long.MAX_VALUE)
}

/** One typed line for the Live model. */
fun type(line: String) {
    val (cmd, rest) = line.trim().split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
    val s = live ?: return println("live: no session")
    when (cmd) {
        "hear" -> s.content(obj("inputTranscription" to obj("text" to rest)))
        "say" -> s.reply(rest)
        "call" -> s.call(rest.substringBefore(' '), rest.substringAfter(' ', "{}"))
        else -> println("live: hear <text> | say <text> | call <tool> <json args>")
    }
}

private fun json(body: String, code: Int = 200) =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

private fun html(body: String, code: Int = 200) =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "text/html; charset=utf-8").setBody(body)

private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

// JSON in short: obj("a" to 1), arr(x, y), and the objects an array holds.
private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
private fun arr(vararg v: Any) = JSONArray().apply { v.forEach { put(it) } }
private fun JSONArray?.objs() = (0 until (this?.length() ?: 0)).mapNotNull { this!!.optJSONObject(it) }

// 24 kHz 16-bit mono PCM, 70 ms a character: a tone per letter, silence for a space.
private fun pcm(text: String): ByteArray {
    val per = 24_000 * 70 / 1000
    val out = ByteArray(text.length * per * 2)
    text.forEachIndexed { i, c ->
        if (c.isWhitespace()) return@forEachIndexed
        val f = 160.0 + c.lowercaseChar().code % 32 * 12
        for (n in 0 until per) {
            val v = (sin(2 * PI * f * n / 24_000) * sin(PI * n / per) * 8000).toInt()
            out[(i * per + n) * 2] = v.toByte(); out[(i * per + n) * 2 + 1] = (v shr 8).toByte()
        }
    }
    return out
}

// TTS: the text of the request's parts, spoken as PCM.
private fun tts(r: RecordedRequest): MockResponse {
    // Whatever voice the request names, the audio is a tone per letter of the text, not speech as
    // Gemini TTS returns. Only the text parts of the first content are read.
    val parts = JSONObject(r.body.readUtf8()).optJSONArray("contents")?.optJSONObject(0)?.optJSONArray("parts")
    val text = parts.objs().joinToString(" ") { it.optString("text") }.trim()
    if (text.isEmpty()) return json("""{"error":{"code":400,"message":"No text.","status":"INVALID_ARGUMENT"}}""", 400)
    val audio = obj("inlineData" to obj("mimeType" to "audio/L16;codec=pcm;rate=24000", "data" to b64(pcm(text))))
    return json(obj("candidates" to arr(obj("content" to obj("role" to "model", "parts" to arr(audio))))).toString())
}

// Weather from the place: warmer near the equator, the sky from the coordinates, day by solar time.
private fun weather(url: HttpUrl): MockResponse {
    val lat = url.queryParameter("latitude")?.toDoubleOrNull()
    val lon = url.queryParameter("longitude")?.toDoubleOrNull()
    if (lat == null || lon == null || abs(lat) > 90 || abs(lon) > 180)
        return json("""{"error":true,"reason":"latitude and longitude are required"}""", 400)
    // Temperature comes from a fixed formula of the coordinates, unlike Open-Meteo, which reports
    // model data that changes over time; for 31.5, 74.4 it is 32 - 14.175 + 3 sin 74.4°, about
    // 20.7.
    val temp = ((32 - abs(lat) * 0.45 + 3 * sin(lon * PI / 180)) * 10).roundToInt() / 10.0
    val skies = listOf(0, 1, 2, 3, 45, 51, 61, 80, 95)
    val code = if (temp < 2) 71 else skies[Math.floorMod((lat * 10).roundToInt() * 31 + (lon * 10).roundToInt(), skies.size)]
    val local = LocalDateTime.now(ZoneOffset.UTC).plusMinutes((lon * 4).roundToInt().toLong())
    val cur = obj("time" to local.withMinute(local.minute / 15 * 15).toString().take(16), "interval" to 900,
        "temperature_2m" to temp, "weather_code" to code, "is_day" to if (local.hour in 6..17) 1 else 0)
    val units = obj("time" to "iso8601", "interval" to "seconds", "temperature_2m" to "°C", "weather_code" to "wmo code", "is_day" to "")
    // The reply always carries every current field and names the zone GMT, even though its time is
    // shifted by longitude. Open-Meteo returns only the variables listed in current and, for
    // timezone=auto, the place's own zone.
    return json(obj("latitude" to lat, "longitude" to lon, "timezone" to "GMT", "current_units" to units, "current" to cur).toString())
}

private fun words(s: String) = Regex("[\\p{L}\\p{N}]{2,}").findAll(s.lowercase()).map { it.value }.toSet()

// The items sharing words with the query, most shared first.
private fun <T> ranked(q: String, items: List<T>, text: (T) -> String) = words(q).let { want ->
    items.map { it to words(text(it)).count { w -> w in want } }.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
}

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

private class Page(val slug: String, val title: String, val text: String) {
    val url get() = "https://lite.duckduckgo.com/page/$slug"
    fun html() = "<html><head><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1><p>${esc(text)}</p></body></html>"
}

private val PAGES = listOf(
    Page("lahore", "Lahore - city guide", "Lahore is the capital of Punjab in Pakistan. Its walled old city " +
        "holds the Badshahi Mosque and Lahore Fort. Summers are hot, winters mild and foggy."),
    Page("iqbal", "Allama Muhammad Iqbal - poet", "Muhammad Iqbal, born in Sialkot in 1877, wrote poetry in " +
        "Urdu and Persian. Bang-e-Dra was his first Urdu collection. He died in Lahore in 1938."),
    Page("chai", "Doodh patti chai - recipe", "Doodh patti chai is tea brewed in milk. Boil milk with a " +
        "little water, add black tea leaves and sugar, and simmer until it turns deep brown."),
    Page("cricket", "Cricket - how it is played", "Cricket is played by two teams of eleven. One side bats " +
        "and scores runs while the other bowls and fields. A one day match has fifty overs a side."),
)

// DuckDuckGo lite: the pages that fit the query, linked through DuckDuckGo's redirect.
private fun search(q: String): String {
    val want = words(q)
    // Only the four built-in pages can be found and no sponsored rows are made, unlike DuckDuckGo
    // Lite, which searches the web and can list ads.
    val rows = ranked(q, PAGES) { it.title + " " + it.text }.mapIndexed { i, p ->
        val sentences = p.text.split(Regex("(?<=\\.) "))
        val sentence = sentences.firstOrNull { s -> words(s).any { it in want } } ?: sentences[0]
        val snippet = esc(sentence).split(' ').joinToString(" ") { w -> if (words(w).any { it in want }) "<b>$w</b>" else w }
        "<tr><td valign=\"top\">${i + 1}.&nbsp;</td><td><a rel=\"nofollow\" href=\"//duckduckgo.com/l/?uddg=" +
            "${URLEncoder.encode(p.url, "UTF-8")}&amp;rut=stand-in\" class='result-link'>${esc(p.title)}</a></td></tr>\n" +
            "<tr><td>&nbsp;</td><td class='result-snippet'>$snippet</td></tr>\n" +
            "<tr><td>&nbsp;</td><td><span class='link-text'>${p.url.removePrefix("https://")}</span></td></tr>\n"
    }
    return "<html><head><title>${esc(q)} at DuckDuckGo</title></head><body><table>\n${rows.joinToString("")}</table></body></html>"
}

private class Video(val id: String, val title: String, val channel: String, val length: String)

private val VIDEOS = listOf(
    Video("standin0001", "Sohni Dharti (Official Audio)", "Stand-in Music", "3:47"),
    Video("standin0002", "Dil Dil Pakistan - full song", "Stand-in Music", "5:02"),
    Video("standin0003", "Rain sounds for sleep - 3 hour mix", "Stand-in Nature", "3:00:00"),
    Video("standin0004", "Doodh patti chai recipe", "Stand-in Kitchen", "6:18"),
    Video("standin0005", "Iqbal ki shayari - lecture", "Stand-in Adab", "42:10"),
    Video("standin0006", "Cricket highlights jingle", "Stand-in Sports", "0:30"),
)

// YouTube results page: the videos that fit the query, in ytInitialData as the search page carries it.
private fun youtube(q: String): String {
    fun runs(s: String) = obj("runs" to arr(obj("text" to s)))
    /**
     * Each videoRenderer carries only videoId, title, ownerText and lengthText, far fewer fields
     * than the real YouTube page embeds.
     */
    val items = ranked(q, VIDEOS) { it.title + " " + it.channel }.map { v ->
        obj("videoRenderer" to obj("videoId" to v.id, "title" to runs(v.title), "ownerText" to runs(v.channel),
            "lengthText" to obj("simpleText" to v.length)))
    }
    val list = obj("contents" to arr(obj("itemSectionRenderer" to obj("contents" to JSONArray(items)))))
    val data = obj("contents" to obj("twoColumnSearchResultsRenderer" to obj("primaryContents" to obj("sectionListRenderer" to list))))
    return "<html><head><title>${esc(q)} - YouTube</title></head><body><script>var ytInitialData = $data;</script></body></html>"
}

@Volatile private var live: Live? = null

// The Live model: answers setup, measures the mic, speaks what is typed or what it is sent.
private class Live : WebSocketListener() {
    private lateinit var ws: WebSocket
    private var tools = setOf<String>()
    private var textOnly = false
    private var chunks = 0
    private var bytes = 0L
    private var level = 0.0
    private var calls = 0

    private fun mic() = "mic: $chunks chunks, ${"%.1f".format(bytes / 32_000.0)} s, level ${"%.3f".format(level)}"

    override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket; live = this; println("live: connected") }
    override fun onMessage(webSocket: WebSocket, text: String) = receive(JSONObject(text))
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = receive(JSONObject(bytes.utf8()))
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end("closed $code $reason")
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end("dropped (${t.message})")

    private fun end(how: String) { if (live === this) live = null; println("live: $how; ${mic()}") }

    private fun send(vararg kv: Pair<String, Any?>) { ws.send(obj(*kv).toString()) }
    fun content(o: JSONObject) = send("serverContent" to o)

    private fun receive(m: JSONObject) {
        m.optJSONObject("setup")?.let { s ->
            tools = s.optJSONArray("tools").objs().flatMap { t -> t.optJSONArray("functionDeclarations").objs().map { it.optString("name") } }.toSet()
            textOnly = s.optJSONObject("generationConfig")?.optJSONArray("responseModalities")?.optString(0) == "TEXT"
            println("live: setup ${s.optString("model")}, ${if (textOnly) "TEXT" else "AUDIO"}, ${tools.size} tools")
            send("setupComplete" to JSONObject())
        }
        m.optJSONObject("realtimeInput")?.let { rt ->
            (listOfNotNull(rt.optJSONObject("audio"), rt.optJSONObject("video")) + rt.optJSONArray("mediaChunks").objs()).forEach { c ->
                val b = Base64.getDecoder().decode(c.optString("data"))
                if (c.optString("mimeType").startsWith("audio")) hearMic(b) else println("live: frame of ${b.size} bytes")
            }
            // Typed text is echoed back, where the real Live model would answer it.
            rt.optString("text").takeIf { it.isNotEmpty() }?.let { reply("You wrote: $it") }
            if (rt.optBoolean("audioStreamEnd")) println("live: mic ended; ${mic()}")
        }
        m.optJSONObject("clientContent")?.let { cc ->
            val said = cc.optJSONArray("turns").objs().flatMap { it.optJSONArray("parts").objs() }.mapNotNull { p ->
                p.optJSONObject("inlineData")?.let { d ->
                    "I got a picture of ${Base64.getDecoder().decode(d.optString("data")).size} bytes (${d.optString("mimeType")})."
                } ?: p.optString("text").takeIf { it.isNotEmpty() }?.let { "Your note: $it" }
            }
            if (said.isNotEmpty()) reply(said.joinToString(" "))
        }
        m.optJSONObject("toolResponse")?.optJSONArray("functionResponses").objs().forEach { r ->
            val res = r.optJSONObject("response")
            println("live: ${r.optString("name")} (${r.optString("id")}) answered")
            reply("${r.optString("name")} says: ${res?.optString("result")?.ifEmpty { null } ?: res}")
        }
    }

    private fun hearMic(b: ByteArray) {
        val before = bytes / 160_000
        chunks++; bytes += b.size
        var sum = 0.0
        for (i in 0 until b.size / 2) { val v = (b[2 * i].toInt() and 0xff) or (b[2 * i + 1].toInt() shl 8); sum += v.toDouble() * v }
        level = if (b.size < 2) 0.0 else sqrt(sum / (b.size / 2)) / 32768
        if (bytes / 160_000 > before) println("live: ${mic()}") // every 5 seconds of audio
    }

    // A spoken reply, word by word: transcription and 24 kHz PCM (or text, for a TEXT session).
    fun reply(said: String) {
        // Replies are cut to 300 characters, a limit the real model does not apply.
        val text = said.take(300)
        println("live: model says: $text")
        if (textOnly) content(obj("modelTurn" to obj("parts" to arr(obj("text" to text)))))
        else text.split(Regex("(?<= )")).forEach { w ->
            content(obj("outputTranscription" to obj("text" to w)))
            val audio = obj("mimeType" to "audio/pcm;rate=24000", "data" to b64(pcm(w)))
            content(obj("modelTurn" to obj("parts" to arr(obj("inlineData" to audio)))))
        }
        content(obj("generationComplete" to true))
        content(obj("turnComplete" to true))
    }

    // A model can call only the tools its setup declared.
    fun call(name: String, args: String) {
        if (name !in tools) return println("live: '$name' was not declared; tools: ${tools.sorted().joinToString()}")
        val a = try { JSONObject(args.ifBlank { "{}" }) } catch (e: Exception) { return println("live: args must be a JSON object") }
        send("toolCall" to obj("functionCalls" to arr(obj("id" to "call-${++calls}", "name" to name, "args" to a))))
    }
}
