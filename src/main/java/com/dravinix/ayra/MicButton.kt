/*
 * Draws a round talk button that animates itself: halo rings move outward from a gradient bead,
 * and a mic glyph is shown when on is false, a stop square when it is true. Callers set on and
 * push level; each frame multiplies level by 0.9 and reads press, which touch events set. While
 * the view is shown, every onDraw schedules the next frame about 33 ms later, so the rings keep
 * moving with no outside timer.
 */
package com.dravinix.ayra

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View

// The orb you tap to talk: a gradient bead with halo rings that pulse faster
// while listening and swell with the mic level.
class MicButton(ctx: Context) : View(ctx) {

    /**
     * The setter invalidates, so the pink or cyan style switches on the next frame.
     */
    var on: Boolean = false
        set(v) { field = v; invalidate() }

    // Mic level; decays each frame.
    var level = 0f

    // 1 while pressed, 0 otherwise.
    private var press = 0f

    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val icon = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; strokeCap = Paint.Cap.ROUND
    }
    private val box = RectF()

    private val t0 = System.nanoTime()

    init {
        isClickable = true
        contentDescription = "Ayra se baat"
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> { press = 1f; invalidate() }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { press = 0f; invalidate() }
        }
        // Delegating to super keeps normal click handling, since the view is clickable.
        return super.onTouchEvent(e)
    }

    override fun onDraw(canvas: Canvas) {
        val dp = resources.displayMetrics.density
        val cx = width / 2f
        val cy = height / 2f
        // Tap: the bead shrinks a touch while pressed.
        val r = minOf(width, height) * 0.33f * (1f - 0.06f * press)

        // The elapsed seconds since construction drive every ring phase.
        val t = (System.nanoTime() - t0) / 1_000_000_000f

        // ── Halo rings ──
        level *= 0.9f
        val rings = if (on) 3 else 2
        for (i in 0 until rings) {
            // Phase is in [0,1), offset by i/rings so the rings are evenly spaced. When on, each
            // ring repeats about every 1.1 s, and about every 2.2 s when off.
            val phase = ((t * if (on) 0.9f else 0.45f) + i / rings.toFloat()) % 1f
            // With on, level 0.5 and phase 0.5, the radius is r*(1+0.5*0.75), about 1.375r. When
            // off the growth factor is a fixed 0.35, and the ring alpha fades as phase nears 1.
            val rr = r * (1f + phase * if (on) 0.55f + level * 0.4f else 0.35f)
            ring.strokeWidth = 2f * dp
            // pink when listening, cyan when idle
            ring.color = if (on) Color.argb(((1f - phase) * 170).toInt(), 244, 114, 182)
                         else Color.argb(((1f - phase) * 90).toInt(), 47, 243, 236)
            canvas.drawCircle(cx, cy, rr, ring)
        }

        // ── Orb: outer glow + gradient bead ──
        glowPaint.shader = null
        glowPaint.color = if (on) Color.argb(70, 244, 63, 94) else Color.argb(60, 47, 243, 236)
        canvas.drawCircle(cx, cy, r * 1.12f, glowPaint)

        // The gradient spans the bead's bounding square, diagonal from top-left to bottom-right.
        glowPaint.shader = if (on) LinearGradient(
            cx - r, cy - r, cx + r, cy + r, Ui.PINK, Ui.RED, Shader.TileMode.CLAMP
        ) else LinearGradient(
            cx - r, cy - r, cx + r, cy + r, Ui.CYAN, Ui.VIOLET, Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, r, glowPaint)
        // The shader is cleared so the next frame's solid outer glow is not painted with it.
        glowPaint.shader = null
        // glossy rim highlight
        ring.strokeWidth = 1.5f * dp
        ring.color = Color.argb(120, 255, 255, 255)
        // The rim is inset by half its stroke width, so the line stays inside the bead.
        canvas.drawCircle(cx, cy, r - dp * 0.75f, ring)

        // glyph: filled stop square when recording, hand-drawn mic when idle
        if (on) {
            val h = r * 0.32f
            box.set(cx - h, cy - h, cx + h, cy + h)
            icon.style = Paint.Style.FILL
            canvas.drawRoundRect(box, h * 0.3f, h * 0.3f, icon)
        } else {
            // mic capsule
            val bw = r * 0.24f; val bh = r * 0.62f
            box.set(cx - bw, cy - bh * 0.72f, cx + bw, cy + bh * 0.28f)
            icon.style = Paint.Style.FILL
            canvas.drawRoundRect(box, bw, bw, icon)
            // cradle arc
            icon.style = Paint.Style.STROKE
            icon.strokeWidth = 2.6f * dp
            box.set(cx - bw * 1.75f, cy - bh * 0.35f, cx + bw * 1.75f, cy + bh * 0.5f)
            canvas.drawArc(box, 0f, 180f, false, icon)
            // stand
            canvas.drawLine(cx, cy + bh * 0.5f, cx, cy + bh * 0.78f, icon)
            canvas.drawLine(cx - bw, cy + bh * 0.78f, cx + bw, cy + bh * 0.78f, icon)
        }

        // Redrawing stops once the view is not shown.
        if (isShown) postInvalidateDelayed(33)
    }
}
