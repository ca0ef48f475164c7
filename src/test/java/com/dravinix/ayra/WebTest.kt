/*
 * Runs Web.read against one mock server that answers by path. It serves a search results table
 * with a sponsored row and a redirect-wrapped link, a page too short to read, and a longer page
 * with script and style blocks. The tests pin the formatted hit list, the title-and-text summary
 * of a page and the message for a short page.
 */
package com.dravinix.ayra

import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.serve

@RunWith(RobolectricTestRunner::class)
class WebTest {
    private val server = serve { r ->
        when {
            r.path!!.startsWith("/lite/") -> MockResponse().setBody(
                """<table><tr class="result-sponsored"><td><a rel="nofollow" href="//duckduckgo.com/y.js?ad=1" class='result-link'>Ad</a></td></tr>
                <tr><td valign="top">1.&nbsp;</td><td><a rel="nofollow" href="//duckduckgo.com/l/?uddg=https%3A%2F%2Fdawn.com%2Fnews%3Fa%3D1&amp;rut=x" class='result-link'>Dawn &amp; News</a></td></tr>
                <tr><td>&nbsp;</td><td class='result-snippet'>Latest <b>news</b> here</td></tr>
                <tr><td valign="top">2.&nbsp;</td><td><a class='result-link' href="https://geo.tv/">Geo</a></td></tr></table>""")
            r.path == "/short" -> MockResponse().setBody("<html><title>T</title><body>Login</body></html>")
            else -> MockResponse().setBody("<html><head><title>Mausam &#8211; Lahore</title><script>var x=1;</script></head>" +
                "<body><p>Lahore mein aaj   dhoop</p><style>p{}</style>" + "<p>aur garmi rahegi.</p>".repeat(8) + "</body></html>")
        }
    }

    @After fun down() = server.shutdown()

    @Test fun searchListsHitsWithoutAdsAndUnwrapsRedirects() {
        val out = Web.read("aaj ki khabar")
        // The uddg value is percent-decoded (%3A, %2F, %3F and %3D to :, /, ? and =), and entities
        // such as &amp; in the title are unescaped.
        assertTrue(out, out.contains("1. Dawn & News\n   Latest news here\n   https://dawn.com/news?a=1"))
        assertTrue(out, out.contains("2. Geo"))
        assertFalse(out, out.contains("Ad"))
        // Spaces in the query are sent as plus signs.
        assertEquals("/lite/?q=aaj+ki+khabar", server.takeRequest().path)
    }

    @Test fun pageGivesTitleAndText() {
        val out = Web.read("https://www.youtube.com/page")
        // &#8211; turns into an en dash, and the run of spaces in the body collapses to one.
        assertTrue(out, out.startsWith("Page: Mausam – Lahore (https://www.youtube.com/page)\nLahore mein aaj dhoop aur garmi"))
        assertFalse(out, out.contains("var x") || out.contains("p{}"))
    }

    @Test fun shortPageIsNotReadable() =
        assertTrue(Web.read("www.youtube.com/short").startsWith("Page khula magar"))
}
