/*
 * Paints one of two full-view backdrops. When the Ui.hud flag is set, onDraw blits a grid bitmap
 * that hudBg caches per size and returns without scheduling another frame. Otherwise it draws the
 * vertical gradient built in onSizeChanged, then three moving radial blobs and 70 twinkling dots,
 * all driven by seconds elapsed since construction. It then re-posts itself at about 24 fps while
 * shown. onWindowVisibilityChanged restarts that loop when the window becomes visible again, and
 * energy brightens the first two blobs.
 */
package com.dravinix.ayra

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// Premium living sky: deep navy gradient + drifting aurora blobs + twinkling
// star field. In HUD mode a static grid backdrop is drawn instead.
class SkyView(c: Context) : View(c) {
    /**
     * x and y are fractions of view width and height, r scales the dot radius, sp is the twinkle
     * speed in radians per second and ph is a phase offset.
     */
    private data class Star(val x: Float, val y: Float, val r: Float, val sp: Float, val ph: Float)
    /**
     * The fixed seed gives every instance the same star layout.
     */
    private val rnd = Random(7)
    /**
     * r and sp fall in [0.6, 2.2), and ph falls in [0, 6.28), about one sine cycle.
     */
    private val stars = List(70) { Star(rnd.nextFloat(), rnd.nextFloat(), rnd.nextFloat() * 1.6f + 0.6f, rnd.nextFloat() * 1.6f + 0.6f, rnd.nextFloat() * 6.28f) }
    private val bg = Paint()
    private val blob = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Read once per frame, with 40 alpha added per unit: 0 gives blob alphas 70 and 55, and 1
     * gives 110 and 95.
     */
    var energy = 0f

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // The gradient's end point is the view height, so it is rebuilt on every size change.
        bg.shader = LinearGradient(0f, 0f, 0f, h.toFloat(),
            intArrayOf(Color.parseColor("#030716"), Color.parseColor("#0A1640"),
                       Color.parseColor("#070C26"), Color.parseColor("#02040F")),
            floatArrayOf(0f, 0.38f, 0.72f, 1f), Shader.TileMode.CLAMP)
    }

    private var hudBmp: Bitmap? = null
    private val hudPaint = Paint()
    private fun hudBg(w: Int, h: Int): Bitmap {
        hudBmp?.let { if (it.width == w && it.height == h) return it }
        // Sizes are clamped to at least 1 because createBitmap rejects zero dimensions, as seen
        // before layout.
        val bmp = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.RGB_565)
        val cv = Canvas(bmp)
        cv.drawColor(Color.parseColor("#02060C"))
        val g = Paint(Paint.ANTI_ALIAS_FLAG)
        g.shader = RadialGradient(w * 0.5f, h * 0.38f, maxOf(w, h) * 0.6f, Color.argb(95, 20, 60, 90), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        cv.drawRect(0f, 0f, w.toFloat(), h.toFloat(), g)
        val d = resources.displayMetrics.density
        val line = Paint().apply { color = Color.argb(12, 56, 243, 255); strokeWidth = 1f }
        var x = 0f
        // Grid lines are spaced every 32 dp, which is every 64 px at density 2.
        while (x < w) { cv.drawLine(x, 0f, x, h.toFloat(), line); x += 32 * d }
        var y = 0f
        while (y < h) { cv.drawLine(0f, y, w.toFloat(), y, line); y += 32 * d }
        val scan = Paint().apply { color = Color.argb(6, 255, 255, 255) }
        var s = 0f
        // Adds a 1 px faint band every 3 dp as a scanline texture.
        while (s < h) { cv.drawRect(0f, s, w.toFloat(), s + 1, scan); s += 3 * d }
        hudBmp = bmp
        return bmp
    }

    private var start = System.nanoTime()

    override fun onDraw(c: Canvas) {
        // The HUD branch skips postInvalidateDelayed, so this backdrop stays static.
        if (Ui.hud) {
            c.drawBitmap(hudBg(width, height), 0f, 0f, hudPaint)
            return
        }
        val w = width.toFloat(); val h = height.toFloat()
        val t = (System.nanoTime() - start) / 1e9f
        c.drawRect(0f, 0f, w, h, bg)
        val e = energy
        // drifting aurora blobs (cheap, no blur filter)
        blobAt(c, w * (0.25f + 0.10f * sin(t * 0.13f)), h * (0.22f + 0.05f * cos(t * 0.11f)), w * 0.75f, Color.argb((e * 40).toInt() + 70, 40, 120, 255))
        blobAt(c, w * (0.80f + 0.08f * cos(t * 0.09f)), h * (0.48f + 0.06f * sin(t * 0.12f)), w * 0.65f, Color.argb((e * 40).toInt() + 55, 150, 70, 240))
        blobAt(c, w * (0.40f + 0.12f * sin(t * 0.07f)), h * 0.92f, w * 0.8f, Color.argb(45, 30, 210, 230))
        // stars with per-star twinkle
        for (s in stars) {
            // The factor ranges from 0.35 to 1.0, so dot alpha runs from 77 to 220.
            val a = 0.35f + 0.65f * (0.5f + 0.5f * sin(t * s.sp + s.ph))
            dot.color = Color.argb((220 * a).toInt(), 200, 230, 255)
            // The radius in px is r × density × 0.7, so r 1.0 at density 3 gives 2.1 px.
            c.drawCircle(s.x * w, s.y * h, s.r * resources.displayMetrics.density * 0.7f, dot)
        }
        // keep animating ~24fps while shown
        val now = System.currentTimeMillis()
        // Targets a 41 ms period minus the time since the last frame, clamped to 16–41 ms. For
        // example, 10 ms elapsed gives a 31 ms wait. On the first frame last is 0, so the wait
        // clamps to 16.
        val wait = (41 - (now - last)).coerceIn(16, 41)
        last = now
        // A hidden view stops rescheduling, and only the invalidate on visibility restarts the
        // loop.
        if (isShown) postInvalidateDelayed(wait)
    }
    private var last = 0L

    override fun onWindowVisibilityChanged(v: Int) {
        super.onWindowVisibilityChanged(v)
        if (v == VISIBLE) invalidate()
    }

    private fun blobAt(c: Canvas, x: Float, y: Float, r: Float, color: Int) {
        // A new shader is created on every call, three times per frame, because the centre and
        // colour change.
        blob.shader = RadialGradient(x, y, r, color, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        c.drawCircle(x, y, r, blob)
    }
}
