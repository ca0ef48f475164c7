package com.dravinix.ayra

// tools treated as quiet during a live session
internal val QUIET_TOOLS = setOf("read_screen", "tap", "tap_at", "scroll", "scroll_to",
    "swipe", "long_press",
    "type_text", "press_enter",
    "remember", "recall", "get_time", "phone_status")
/**
 * 45 seconds, in milliseconds.
 */
internal const val IDLE_MS = 45_000L
/**
 * 60 seconds, in milliseconds.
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
    val w2 = echoWords(post).take(7)
    // Fewer than three words gives no 3-gram, so short text is never an echo.
    if (w1.size < 3 || w2.size < 3) return false
    // Words a b c d give the grams "a b c" and "b c d".
    val grams = w1.windowed(3).mapTo(HashSet()) { it.joinToString(" ") }
    // Seven words give at most five windows; a repeated gram in post counts each time.
    return w2.windowed(3).count { it.joinToString(" ") in grams } >= 2
}

// SKELETON (issue 3): filled in by the LiveSession work.
class LiveSession(
    private val ctx: android.content.Context,
    private val prefs: Prefs,
    private val mem: Memory,
    private val greet: Boolean,
    private val handoff: String?,
) {
    var onIdle: (() -> Unit)? = null
    var onSwitch: ((String) -> Unit)? = null

    fun start() {}
    fun stop() {}
    fun sendImage(jpeg: ByteArray, note: String, kind: String = "camera") {}

    companion object {
        fun outStream(p: Prefs): Int =
            if (p.hdVoice) android.media.AudioManager.STREAM_MUSIC else android.media.AudioManager.STREAM_VOICE_CALL
        fun applyGain(gain: Float) {}
        fun selfSpeaking(): Boolean = false
    }
}
