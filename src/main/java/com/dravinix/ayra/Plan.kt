/*
 * Decides between a free tier and an activated license, using values stored in Prefs. full() is
 * the central check: the key must be activated and bound to the phone id, which is a SHA-256 hex
 * of ANDROID_ID plus a fixed suffix, cached after first use. Free usage is counted in seconds per
 * local calendar day, and both secondsLeft and addUsage reset the counter when the stored day is
 * not today. activate posts the key to the license server and updates Prefs from the JSON reply.
 * recheckIfDue repeats that on a background thread once the last successful check is at least
 * RECHECK_MS old.
 */
package com.dravinix.ayra

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The free tier and license activation.
 *
 * The free tier has a daily conversation budget and excludes the tools in
 * LOCKED_TOOLS. Activation binds a key to this phone via a hash of ANDROID_ID.
 */
object Plan {
    private const val API = "https://license.example/ai/api/license.php"

    // The free daily conversation budget in seconds (count resets per day).
    const val FREE_SECONDS = 10 * 60

    // Re-validate an activated key every 14 days.
    private const val RECHECK_MS = 14L * 24 * 3600 * 1000

    /** True only when a key is activated on THIS phone. */
    fun full(p: Prefs): Boolean =
        p.activated && p.licenseKey.isNotBlank() && p.activatedOn.isNotBlank() &&
        p.activatedOn == phoneId(p.ctx)

    /** Seconds left of today's conversation time (Int.MAX_VALUE if full). */
    fun secondsLeft(p: Prefs): Int {
        if (full(p)) return Int.MAX_VALUE
        // The day rollover also happens on read, so the first call of a new day returns the full
        // 600 seconds before any usage is added.
        if (p.usageDay != today()) { p.usageDay = today(); p.usageSec = 0 }
        // Clamped at zero: 650 used seconds yields 0, not -50.
        return (FREE_SECONDS - p.usageSec).coerceAtLeast(0)
    }

    /** Record talk time. */
    fun addUsage(p: Prefs, sec: Int) {
        if (full(p)) return
        if (p.usageDay != today()) { p.usageDay = today(); p.usageSec = 0 }
        // There is no upper bound, so usage can exceed FREE_SECONDS; secondsLeft clamps the
        // result.
        p.usageSec += sec
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()

    /**
     * Computed once per process and reused; the result is lowercase hex, 64 characters long.
     */
    fun phoneId(ctx: Context): String = idCache ?: run {
        val base = (Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "") +
            "|ayra-mobile"
        val d = MessageDigest.getInstance("SHA-256").digest(base.toByteArray())
        d.joinToString("") { "%02x".format(it) }
    }.also { idCache = it }
    @Volatile private var idCache: String? = null

    private fun today() = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /** Activate or re-activate a license key on this phone. */
    fun activate(ctx: Context, p: Prefs, key: String): Pair<Boolean, String>? {
        // Normalised so that the stored key and the key sent match, whatever surrounding spaces or
        // letter case the key was entered with.
        val k = key.trim().uppercase(Locale.US)
        val body = JSONObject()
            .put("action", "phone").put("key", k).put("machine", phoneId(ctx))
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(100))
            .toString()
        // Returns a flag and a message when the server gave a usable reply, or null when there is
        // nothing to report: a network or parse failure, or a rate-limited 429.
        return try {
            val resp = http.newCall(Request.Builder().url(API)
                .post(body.toRequestBody("application/json".toMediaType())).build()).execute()
            resp.use {
                // An empty or non-JSON body throws here and reaches the catch, which returns null
                // and leaves Prefs unchanged.
                val o = JSONObject(it.body?.string() ?: "")
                if (o.optBoolean("ok")) {
                    p.licenseKey = k; p.activated = true; p.activatedOn = phoneId(ctx)
                    // licenseChecked is stamped only on success, and that is what restarts the
                    // recheck window.
                    p.licenseChecked = System.currentTimeMillis()
                    true to "Activate ho gayi — ab sab kuch khul gaya ✨"
                } else {
                    val code = o.optString("code")
                    // Invalid or revoked keys lock the app. A rate-limited
                    // reply (429) leaves the cached activation intact.
                    when {
                        // Codes other than invalid, revoked and limit fall through, returning
                        // false while keeping the cached activation.
                        code in setOf("invalid", "revoked") -> p.activated = false
                        // This branch must come before the plain limit case, because when takes
                        // the first match; a limit code with any other HTTP status deactivates.
                        code == "limit" && resp.code == 429 -> return null
                        code == "limit" -> p.activated = false
                    }
                    // Uses the server's error text, falling back to a fixed message when that text
                    // is missing or blank.
                    false to o.optString("error").ifBlank { "Activation nahi hui." }
                }
            }
        } catch (_: Exception) { null } // network or parse failure — keep whatever we had cached
    }

    /** Silent background re-validation. */
    fun recheckIfDue(ctx: Context, p: Prefs) {
        if (!p.activated || p.licenseKey.isBlank()) return
        // Skips while the last check is within the past 14 days; a licenseChecked in the future
        // gives a negative difference, which falls outside the range and triggers a recheck.
        if (System.currentTimeMillis() - p.licenseChecked in 0L until RECHECK_MS) return
        // activate blocks on execute(), so it runs on a new thread; its return value is dropped,
        // and only its writes to Prefs take effect.
        Thread { activate(ctx.applicationContext, p, p.licenseKey) }.start()
    }

    /**
     * Tool names withheld from the free tier; membership is an exact string match.
     */
    val LOCKED_TOOLS = setOf(
        "whatsapp_message", "call",
        // screen control is Pro-only; confirm/cancel ride along for the same pending set.
        "confirm_action", "cancel_action",
        "read_screen", "tap", "type_text", "scroll", "phone_action",
        "switch_character", "read_notifications", "swipe", "scroll_to", "long_press",
        "tap_at", "press_enter", "send_sms"
    )

    /** Modes available on the free tier. */
    val FREE_MODES = setOf("dost", "assistant")
}
