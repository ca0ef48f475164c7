/*
 * Fetches a YouTube search results page over HTTP, extracts the embedded ytInitialData JSON from
 * the HTML, and walks it depth-first to collect video entries. search tries two User-Agent strings
 * in order and stops at the first non-empty result. On success it stores the query and list in
 * volatile fields; otherwise it stores a joined error string. best then scores the first ten
 * results against the query words, with penalties based on length. Callers run search first and
 * pass its list to best.
 */
package com.dravinix.ayra

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** YouTube search page ka ytInitialData JSON parse karke videos nikalta hai. */
object YouTube {
    /**
     * length is display text; seconds folds the colon parts base 60, so "1:02:05" gives
     * (1*60+2)*60+5 = 3725; an empty or non-numeric length gives 0.
     */
    data class Vid(val id: String, val title: String, val channel: String, val length: String) {
        /** "3:47" → 227 — filter ke liye (short = jingle, hr = mix) */
        val seconds: Int get() = length.split(":").mapNotNull { it.toIntOrNull() }.fold(0) { a, n -> a * 60 + n }
    }

    @Volatile var lastQuery = ""
        private set
    @Volatile var last = listOf<Vid>()
        private set
    @Volatile var lastError = ""
        private set

    /** Query ke filler shabd (song/video/play wagera) jo matching mein shamil nahi hote */
    private val STOP = setOf("song","songs","gaana","gana","video","lagao","chalao","play","youtube","par","pe","ka","ki","ke","the","a","on")

    fun search(q: String): List<Vid> {
        // pehle desktop UA, phir mobile fallback
        val uas = listOf(
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36",
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36",
        )
        val errs = ArrayList<String>()
        for (ua in uas) {
            // Any exception from fetch is recorded rather than thrown, so the second User-Agent is
            // still tried.
            val r = try { fetch(q, ua, errs) } catch (e: Exception) {
                errs.add("${e.javaClass.simpleName}: ${e.message}"); emptyList() }
            if (r.isNotEmpty()) {
                lastQuery = q; last = r; lastError = ""; return r
            }
        }
        // Errors from both attempts are capped at 400 characters; last and lastQuery keep their
        // previous successful values.
        lastError = errs.joinToString(" | ").take(400)
        return emptyList()
    }

    private fun fetch(q: String, ua: String, errs: MutableList<String>): List<Vid> {
        // hl/gl fixed
        val url = URL("https://www.youtube.com/results?hl=en&gl=PK&search_query=${Uri.encode(q)}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000
            readTimeout = 8000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", ua)
            setRequestProperty("Accept-Language", "en-US,en;q=0.8")
            // consent cookie
            setRequestProperty("Cookie", "CONSENT=YES+1; SOCS=CAI")
        }
        return try {
            // This return runs inside try, so finally still disconnects.
            if (conn.responseCode != 200) { errs.add("http ${conn.responseCode}"); return emptyList() }
            val html = conn.inputStream.bufferedReader().use { it.readText() }
            val out = ArrayList<Vid>()
            val json = initialData(html)
            if (json == null) {
                errs.add("ytInitialData nahi (${html.length} bytes)")
            } else {
                // A parse failure is recorded, but any videos walk added before it threw are kept.
                try { walk(JSONObject(json), out) } catch (e: Exception) {
                    errs.add("json ${e.javaClass.simpleName}") }
            }
            if (out.isEmpty()) errs.add("koi video nahi")
            // Removes duplicate ids and keeps the first occurrence, so the list can be shorter
            // than what walk collected.
            out.distinctBy { it.id }
        } finally { conn.disconnect() }
    }

    /** ytInitialData direct object (`ytInitialData = {...};</script>`)
     *  ya single-quoted escaped string (`ytInitialData = '...';`) — dono try karo. */
    private fun initialData(html: String): String? {
        // 1) direct object
        Regex("""(?:var ytInitialData|window\["ytInitialData"\])\s*=\s*\{""").find(html)?.let { m ->
            val start = m.range.last
            // m.range.last is the index of the opening brace, so the substring starts at '{' and
            // ends just before ";</script>"; with no terminator, the quoted form is tried next.
            val end = html.indexOf(";</script>", start)
            if (end > start) return html.substring(start, end)
        }
        // 2) escaped single-quoted string
        val marker = "ytInitialData = '"
        val i = html.indexOf(marker)
        if (i >= 0) {
            val end = html.indexOf("';", i + marker.length)
            if (end > i + marker.length) {
                val esc = html.substring(i + marker.length, end)
                val sb = StringBuilder(esc.length)
                var j = 0
                while (j < esc.length) {
                    val c = esc[j]
                    if (c == '\\' && j + 1 < esc.length) {
                        val n = esc[j + 1]
                        when {
                            n == 'x' && j + 3 < esc.length -> {
                                // Decodes \xHH from two hex digits, so "\x7b" becomes '{'; a
                                // non-hex pair throws, and search catches and records it.
                                sb.append(esc.substring(j + 2, j + 4).toInt(16).toChar()); j += 4
                            }
                            n == '\\' -> { sb.append('\\'); j += 2 }
                            n == '\'' -> { sb.append('\''); j += 2 }
                            else -> { sb.append(c); j++ }
                        }
                    } else { sb.append(c); j++ }
                }
                return sb.toString()
            }
        }
        // Null when neither marker form is present; fetch then records the page size.
        return null
    }

    private fun runs(o: JSONObject?): String {
        // Joins the text of every "runs" entry, falls back to simpleText when there is no runs
        // array, and gives "" for a null object.
        val arr = o?.optJSONArray("runs") ?: return o?.optString("simpleText") ?: ""
        return (0 until arr.length()).joinToString("") { arr.optJSONObject(it)?.optString("text") ?: "" }
    }

    private fun walk(o: Any, out: MutableList<Vid>) {
        // Checked only on entry, so one object with several renderer keys can push the count
        // slightly past 20.
        if (out.size >= 20) return
        when (o) {
            is JSONObject -> {
                for (k in listOf("videoRenderer", "videoWithContextRenderer", "compactVideoRenderer")) {
                    val v = o.optJSONObject(k) ?: continue
                    val id = v.optString("videoId")
                    // Only 11-character videoId values are accepted; other entries are skipped.
                    if (id.length != 11) continue
                    val title = runs(v.optJSONObject("title")).ifEmpty { runs(v.optJSONObject("headline")) }
                    val ch = runs(v.optJSONObject("ownerText")).ifEmpty { runs(v.optJSONObject("shortBylineText")) }
                        .ifEmpty { runs(v.optJSONObject("longBylineText")) }
                    // A missing lengthText leaves length empty, so seconds is 0 and neither length
                    // penalty applies.
                    val len = v.optJSONObject("lengthText")?.let { it.optString("simpleText").ifEmpty { runs(it) } } ?: ""
                    out.add(Vid(id, title, ch, len))
                }
                val keys = o.keys()
                while (keys.hasNext()) walk(o.opt(keys.next()), out)
            }
            is JSONArray -> for (i in 0 until o.length()) walk(o.opt(i), out)
        }
    }

    /** Top 10 results ko score karke sab se song jaisa video chuno;
     *  jingle (bohat chhota) aur mix (bohat lamba) ko penalty milti hai. */
    fun best(q: String, list: List<Vid>): Vid? {
        if (list.isEmpty()) return null
        // token-level extraction from query
        val tokens = q.lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length > 1 && it !in STOP }.toSet()
        // Mix-like queries turn off the penalty for long videos.
        val wantsMix = q.contains(Regex("(?i)jukebox|mix|playlist|non ?stop|all songs|full album|qawwali|naat|bayan|lecture|podcast|movie|drama|episode"))
        // Token matches are substring checks, so "hi" also matches "this". Example: three hits 30
        // + all-match 15 + "official" 4 = 49, and at index 2 that becomes 49 - 3 = 46.
        fun score(i: Int, v: Vid): Double {
            val t = (v.title + " " + v.channel).lowercase()
            var s = 0.0
            // token hits
            s += tokens.count { t.contains(it) } * 10.0
            // bonus when all tokens match
            if (tokens.isNotEmpty() && tokens.all { t.contains(it) }) s += 15.0
            // official audio / album signals
            if (t.contains(Regex("official|full song|full video|audio"))) s += 4.0
            // penalize lyrics/cover/reaction/karaoke/slowed/reverb
            if (t.contains(Regex("lyrics|cover|reaction|karaoke|slowed|reverb"))) s -= 3.0
            // short or very long penalty
            if (v.seconds in 1..75) s -= 25.0
            // Over 900 seconds (15 minutes) counts as a mix unless the query asked for one.
            if (!wantsMix && v.seconds > 900) s -= 15.0
            // preserve original rank preference
            return s - i * 1.5
        }
        // Only the first ten results are scored; maxByOrNull keeps the first maximum, so on a tie
        // the earlier rank wins.
        return list.take(10).withIndex().maxByOrNull { score(it.index, it.value) }?.value
    }
}
