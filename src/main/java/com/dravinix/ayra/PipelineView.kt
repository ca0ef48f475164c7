/*
 * Draws a fixed-height strip of four orbs joined by three line segments, and highlights the orb
 * that matches the current step. Setting step or female triggers a redraw. A repeating 1.4-second
 * animator runs while the view is attached and drives phase from 0 to 1. onDraw maps the step to
 * an orb index through active(), then uses phase both to move three dots along the segment leading
 * into that orb and to pulse the orb's halo.
 */
package com.dravinix.ayra

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * The "what is she doing" strip. Four beats: Listen/Hear → Think → Tool → Speak.
 *
 * Look: three hairline segments that fill left→right, a soft traveling dot on
 * the segment leading to the active step, and four small orbs — glowing and
 * breathing on the active one, faint on the rest.
 */
class PipelineView(c: Context) : View(c) {

    enum class Step { IDLE, LISTEN, HEAR, THINK, TOOL, SPEAK }

    /** Which character is talking — the labels follow ("soch rahi" / "soch raha"). */
    var female: Boolean = true
        set(v) { field = v; invalidate() }

    var step: Step = Step.IDLE
        set(v) {
            // Reassigning the same step does nothing, so repeated updates neither touch since nor
            // force a redraw.
            if (field != v) { field = v; since = System.currentTimeMillis(); invalidate() }
        }
    private var since = 0L
    /**
     * Animator progress in [0, 1), shared by the traveling dots and the halo breathing.
     */
    private var phase = 0f

    /**
     * Pixels per dp; every size below is a dp value multiplied by this.
     */
    private val density = c.resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2.2f * density; strokeCap = Paint.Cap.ROUND }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.6f * density }
    private val emoji = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 17f * density }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 11.5f * density
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /**
     * The animator keeps running while IDLE but skips invalidate, so an idle strip is not redrawn
     * on every frame.
     */
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1400; repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { phase = it.animatedValue as Float; if (step != Step.IDLE) invalidate() }
    }

    /**
     * Indexed by orb; segment i takes the color of orb i + 1, the step it leads into.
     */
    private val colors = intArrayOf(
        Ui.CYAN,          // listen / hear
        Ui.AMBER,         // think
        Ui.SKY,           // tool    — doing something
        Ui.VIOLET         // speak
    )

    // hear reuses the listen orb, with a trailing ellipsis ("sun rahi…")
    private fun names(): Array<String> {
        // Only the first label depends on step, gaining an ellipsis in HEAR; the other three
        // change only with female.
        val h = if (female) "rahi" else "raha"
        return arrayOf(
            if (step == Step.HEAR) "Sun $h…" else "Sun $h",
            "Soch $h", "Kaam", "Bol $h")
    }
    private val icons = arrayOf("👂", "🧠", "⚙", "🗣")

    /**
     * IDLE gives -1, so no segment counts as done and no dot or halo is drawn.
     */
    private fun active(): Int = when (step) {
        Step.LISTEN, Step.HEAR -> 0; Step.THINK -> 1; Step.TOOL -> 2; Step.SPEAK -> 3; else -> -1
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    override fun onMeasure(w: Int, h: Int) {
        // Width takes the size the parent offers, whatever the measure mode; height is always 78
        // dp.
        setMeasuredDimension(MeasureSpec.getSize(w), (78 * density).toInt())
    }

    override fun onDraw(cv: Canvas) {
        val pad = 34f * density
        // Orb centers sit at pad plus 0 to 3 slots; for example, a 400 px wide view at density 1
        // gives slot = (400 - 68) / 3 ≈ 110.7.
        val slot = (width - 2 * pad) / 3f
        val cy = 26f * density
        val r = 17f * density
        val a = active()
        val labels = names()

        // segments
        for (i in 0 until 3) {
            // Each segment stops r short of both orb centers, so it meets the orb edges instead of
            // crossing them.
            val x0 = pad + i * slot + r;  val x1 = pad + (i + 1) * slot - r
            // A segment is done once the active orb is past it: with THINK (a = 1), segment 0 is
            // drawn amber at alpha 150 and segments 1 and 2 stay faint white.
            val done = a > i
            line.color = if (done) withA(colors[i + 1], 150) else 0x30FFFFFF
            cv.drawLine(x0, cy, x1, cy, line)
            if (a == i + 1) { // travelling dot while heading to the active step
                for (k in 0..2) {
                    // The three dots are spaced a third of a cycle apart; at phase 0.8 they sit at
                    // t = 0.8, 0.133 and 0.467, wrapping through % 1.
                    val t = (phase + k / 3f) % 1f
                    // Alpha follows sin(t·π), so each dot fades in at the segment start, peaks at
                    // 255 mid-segment and fades out before reaching the orb.
                    fill.color = withA(colors[i + 1], (255 * kotlin.math.sin(t * Math.PI)).toInt())
                    cv.drawCircle(x0 + (x1 - x0) * t, cy, 2.6f * density, fill)
                }
            }
        }

        // orbs
        for (i in 0 until 4) {
            val x = pad + i * slot
            val on = i == a
            val c = colors[i]
            if (on) { // glow halo
                // breathe swings between 0 and 1 once per animator cycle, so the halo alpha runs
                // from 40 to 90 and its radius from r + 5 dp to r + 10 dp.
                val breathe = (0.5 + 0.5 * kotlin.math.sin(phase * 2 * Math.PI)).toFloat()
                fill.color = withA(c, (40 + 50 * breathe).toInt())
                cv.drawCircle(x, cy, r + (5f + 5f * breathe) * density, fill)
            }
            fill.color = if (on) withA(c, 70) else 0x14FFFFFF
            cv.drawCircle(x, cy, r, fill)
            ring.color = if (on) c else 0x40FFFFFF
            cv.drawCircle(x, cy, r, ring)
            // Inactive icons dim to 120 only while some step is active; in IDLE (a = -1) all four
            // stay opaque.
            emoji.alpha = if (on || a < 0) 255 else 120
            cv.drawText(icons[i], x, cy + 6f * density, emoji)
            label.color = if (on) c else Ui.MUTED
            label.alpha = if (on) 255 else 170
            // The label baseline sits 18 dp below the bottom edge of the orb.
            cv.drawText(labels[i], x, cy + r + 18f * density, label)
        }
    }

    /**
     * Keeps the RGB of c and replaces its alpha, clamped to 0..255.
     */
    private fun withA(c: Int, a: Int) = Color.argb(a.coerceIn(0, 255), Color.red(c), Color.green(c), Color.blue(c))
}
