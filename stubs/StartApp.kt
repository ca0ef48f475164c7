/*
 * Stands in for a phone: the start command `mvn -B test -Dtest=StartApp` brings the stand-in up,
 * opens MainActivity under Robolectric (onboarded, a Gemini key set, a location in Lahore), prints
 * what the screen shows and writes a screenshot to target/ayra-screen.png. Not a test.
 */
package stubs

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dravinix.ayra.MainActivity
import com.dravinix.ayra.Prefs
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartApp {
    @Test fun start() {
        val server = standIn()
        try {
            val app = RuntimeEnvironment.getApplication()
            Prefs(app).apply { onboarded = true; geminiKey = "stand-in-key" }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.55; longitude = 74.34; time = System.currentTimeMillis() })
            val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // the splash waits on a thread (~1.8 s) and fades; the weather comes from the stand-in
            repeat(40) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            val decor = act.window.decorView
            println("Screen:")
            show(decor, 1)
            val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(shot))
            val png = File("target/ayra-screen.png").absoluteFile
            png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $png (${decor.width}x${decor.height})")
        } finally { server.shutdown() }
    }

    // The app's own views by class, and every visible text.
    private fun show(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val line = when {
            v is TextView && v.text.isNotBlank() -> "${v.javaClass.simpleName}: ${v.text}"
            v.javaClass.name.startsWith("com.dravinix.ayra") -> v.javaClass.simpleName
            else -> null
        }
        line?.let { println("  ".repeat(depth) + it) }
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), if (line != null) depth + 1 else depth)
    }
}
