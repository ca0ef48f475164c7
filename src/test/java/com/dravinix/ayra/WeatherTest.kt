/*
 * Checks Weather.refresh against a mock forecast server: with coarse location granted and a fresh
 * GPS fix, the test expects a request at the rounded coordinates and the reply turned into a
 * status line and a phrase for Ayra.
 */
package com.dravinix.ayra

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.serve
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val server = serve {
        MockResponse().setBody("""{"current":{"time":"2026-03-26T10:15","interval":900,"temperature_2m":30.6,"weather_code":0,"is_day":1}}""")
    }

    @After fun down() = server.shutdown()

    @Test fun refreshReadsWeatherAtLastKnownLocation() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.5204; longitude = 74.3587; time = System.currentTimeMillis() })
        // pichhle test ka 30 minute wala cache na rahe
        Weather::class.java.getDeclaredField("at").apply { isAccessible = true }.setLong(null, 0L)
        var done = false
        Weather.refresh(app) { done = true }
        // Coordinates go to one decimal place: 31.5204 becomes 31.5 and 74.3587 becomes 74.4.
        assertEquals("/v1/forecast?latitude=31.5&longitude=74.4&current=temperature_2m,weather_code,is_day&timezone=auto",
            server.takeRequest(10, TimeUnit.SECONDS)!!.path)
        // done is checked between main-looper idles every 50 ms, for up to about five seconds.
        for (i in 0..100) if (!done) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(true, done)
        // 30.6 °C rounds to 31°, and weather_code 0 with is_day 1 gives the sun and the clear-sky
        // phrase.
        assertEquals("☀️ 31°" to "31°C, saaf aasman", Weather.line to Weather.forAyra)
    }
}
