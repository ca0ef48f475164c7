/*
 * Fetches current weather for the newest last-known device location on a background thread and
 * publishes two text forms through volatile fields. refresh() returns at once when a result
 * younger than 30 minutes exists or coarse location permission is missing. Otherwise the thread
 * rounds the coordinates, queries Open-Meteo, reverse-geocodes a place name, formats line and
 * forAyra, stamps at, then posts done to the main thread. Any failure leaves the earlier values in
 * place and done is not called.
 */
package com.dravinix.ayra

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Aakhri maloom location se mausam laata hai (Open-Meteo) aur shahar ka naam (Geocoder).
 * Location ki permission na ho to chup rehta hai, kuch nahi maangta.
 */
object Weather {
    /**
     * Written by the worker thread and read elsewhere; stays empty until the first successful
     * fetch.
     */
    @Volatile
    var line: String = "" // ek chhoti line: icon, darja, shahar
        private set

    @Volatile
    var forAyra: String = "" // shahar, darja aur mausam ka bayan
        private set

    /**
     * Epoch ms of the last success; 0 means none yet.
     */
    @Volatile
    private var at = 0L

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Fire-and-forget — naya mausam milne par main thread par done chalta hai. */
    fun refresh(ctx: Context, done: () -> Unit) {
        // A success 20 minutes ago returns here; one 31 minutes ago fetches again. An empty line
        // always refetches.
        if (System.currentTimeMillis() - at < 30 * 60_000 && line.isNotEmpty()) return // 30 minute cache
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        Thread {
            try {
                val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Takes the newest fix among enabled providers; providers that throw are skipped,
                // and no fix ends the thread silently.
                val loc: Location = lm.getProviders(true)
                    .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                    .maxByOrNull { it.time } ?: return@Thread

                // Rounded to one decimal, e.g. 24.8607 becomes 24.9.
                val lat = (loc.latitude * 10).roundToInt() / 10.0
                val lon = (loc.longitude * 10).roundToInt() / 10.0
                val url = "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
                    "&current=temperature_2m,weather_code,is_day&timezone=auto"
                // An empty body becomes "{}", so optJSONObject below returns null and the thread
                // ends.
                val resp = http.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() ?: "{}" }

                val cur = JSONObject(resp).optJSONObject("current") ?: return@Thread
                // A missing temperature gives NaN, which Math.round turns into 0.
                val temp = Math.round(cur.optDouble("temperature_2m"))
                val code = cur.optInt("weather_code")
                // A missing is_day counts as day.
                val day = cur.optInt("is_day", 1) == 1

                // Uses locality, then subAdminArea, else empty; any geocoder failure also gives
                // empty.
                val geo = runCatching {
                    Geocoder(ctx, Locale.ENGLISH).getFromLocation(loc.latitude, loc.longitude, 1)?.firstOrNull()
                        ?.let { it.locality ?: it.subAdminArea }.orEmpty()
                }.getOrDefault("")

                val (icon, desc) = describe(code, day)
                // For code 0 by day, 31° and place Lahore: line is "☀️ 31° Lahore" and forAyra
                // "Lahore: 31°C, saaf aasman"; without a place the name parts are dropped.
                line = "$icon $temp°${if (geo.isNotEmpty()) " $geo" else ""}"
                forAyra = "${if (geo.isNotEmpty()) "$geo: " else ""}$temp°C, $desc"
                at = System.currentTimeMillis()
                Handler(Looper.getMainLooper()).post { done() }
            } catch (_: Exception) {
                // Mausam optional hai — kabhi khamoshi se fail ho, app phir bhi chale
            }
        }.start()
    }

    /**
     * Groups weather codes into ranges, e.g. 63 falls in 61..67 and gives rain; any unlisted code
     * gets the generic pair. Day or night only changes the icon for codes 0 to 2.
     */
    private fun describe(c: Int, day: Boolean): Pair<String, String> = when (c) {
        0 -> (if (day) "☀️" else "🌙") to "saaf aasman"
        1, 2 -> (if (day) "🌤" else "🌙") to "halke badal"
        3 -> "☁️" to "badal"
        45, 48 -> "🌫" to "dhund / smog"
        in 51..57 -> "🌦" to "halki boonda-baandi"
        in 61..67, in 80..82 -> "🌧" to "baarish"
        in 71..77, 85, 86 -> "❄️" to "barf"
        in 95..99 -> "⛈" to "toofan / garaj"
        else -> "🌡" to "mausam"
    }
}
