/*
 * Answers a free-text request by either fetching and flattening a web page or querying the
 * DuckDuckGo lite HTML search, and always returns a string. read() trims the input, picks page or
 * search through WebText.isUrl, and turns network exceptions into readable messages. Both paths
 * fetch through get(), which sends a fixed mobile browser user agent and caps the body length.
 * Parsing of results and page text is left to WebText.
 */
package com.dravinix.ayra

import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Seedhe HTTP se web search (DuckDuckGo lite) aur web page parhna.
 */
object Web {
    private const val UA = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Returns the status with the body even for non-2xx codes; callers check the status, and use
     * closes the response.
     */
    private fun get(url: String): Pair<Int, String> {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", UA)
            .header("Accept-Language", "en,ur;q=0.8")
            .build()
        http.newCall(req).execute().use { r ->
            // Jawab 1.5M characters tak hi rakho
            return r.code to (r.body?.string().orEmpty().take(1_500_000))
        }
    }

    /** URL ho to page parhta hai, warna internet search karta hai. */
    fun read(query: String): String {
        val q = query.trim()
        if (q.isEmpty()) return "Kya dhoondhna / parhna hai?"
        // Specific network exceptions are caught before the generic one, so each gets its own
        // message.
        return try {
            if (WebText.isUrl(q)) page(if (q.startsWith("http")) q else "https://$q")
            else search(q)
        } catch (_: UnknownHostException) {
            "Internet nahi mil raha (phone ka net band ya kamzor). Asal wajah yehi batao."
        } catch (_: SocketTimeoutException) {
            "Website ne waqt par jawab nahi diya. Dobara koshish karo ya doosri site."
        } catch (e: Exception) {
            "Page nahi parh saki: ${e.javaClass.simpleName}. Asal wajah yehi batao — " +
                "'browser / Google allow nahi karta' mat kaho."
        }
    }

    private fun search(q: String): String {
        // The query is form-encoded, so spaces become "+".
        val (code, html) = get("https://lite.duckduckgo.com/lite/?q=${URLEncoder.encode(q, "UTF-8")}")
        if (code !in 200..299) return "Search ne jawab nahi diya (HTTP $code). Doosre lafzon mein dobara dhoondho."
        val hits = WebText.ddgLite(html)
        if (hits.isEmpty()) return "'$q' ke liye koi nateeja nahi mila."
        val sb = StringBuilder()
        sb.append("Internet search '$q' ke nateeje (zaroorat ho to kisi link ko read_web se poora parho):\n")
        // Hits are numbered from 1, each with its title, snippet and URL on separate lines.
        hits.forEachIndexed { i, h ->
            sb.append("${i + 1}. ${h.title}\n   ${h.snippet}\n   ${h.url}\n")
        }
        // The whole listing is cut at 4000 characters, which can end mid-entry.
        return sb.toString().take(4000)
    }

    private fun page(url: String): String {
        val (code, html) = get(url)
        if (code !in 200..299) return "Website ne page nahi diya (HTTP $code)."
        val text = WebText.toText(html)
        // Fewer than 80 characters of extracted text counts as no readable content.
        if (text.length < 80) return "Page khula magar parhne layak likhai nahi mili (shayad sirf app / login wala page). Search se try karo."
        // A header with the page title and URL comes first, then the text, limited only by the cap
        // in get().
        return "Page: ${WebText.title(html)} ($url)\n$text"
    }
}
