package com.dravinix.ayra

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.abs

/**
 * A holographic button frame: a translucent fill, an outline in the accent
 * or HUD colour, a glow ring while pressed, and corner brackets on frames
 * large enough to hold them. [sw] is the stroke width, [br] the bracket
 * length and [r] the corner radius.
 */
internal class HoloFrame(
    private val sw: Float,
    private val br: Float,
    private val r: Float,
    private val filled: Boolean,
    private val pressed: Boolean,
    private val accent: Int = 0,
) : Drawable() {

    /**
     * Both paints are reused across draws and get their colour and stroke width set anew on each
     * draw.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val box = RectF()

    override fun draw(canvas: Canvas) {
        val b = bounds
        // The box is inset by the stroke width on every side so the outline, which is centred on
        // the path, stays inside the bounds.
        box.set(
            b.left + sw,
            b.top + sw,
            b.right - sw,
            b.bottom - sw,
        )
        // Small, nearly square frames (and empty bounds) become circles;
        // everything else keeps the given corner radius and gets brackets.
        val round = b.height() <= 0 ||
            (abs(b.width() - b.height()) < sw * 4 && b.width() < br * 5)
        // Half the height makes the ends full semicircles; a 48px-high frame gets radius 24.
        val pillRadius = if (round) b.height() / 2f else r

        fill.color = when {
            filled && pressed -> 0xFF7AF8FF.toInt()   // engaged and pressed
            filled -> 0xE638F3FF.toInt()              // engaged: translucent HUD
            pressed -> 0x4038F3FF                     // pressing: brighter glass
            // idle fill is a faint tint of the accent rather than neutral grey
            accent != 0 -> Color.argb(46, Color.red(accent), Color.green(accent), Color.blue(accent))
            else -> 0xC2061624.toInt()
        }
        // Fill goes down first so the outline draws over its edge.
        canvas.drawRoundRect(box, pillRadius, pillRadius, fill)

        // the thin outline: engaged/pressed in bright HUD, otherwise
        // tinted with the button's accent
        line.strokeWidth = sw
        line.color = when {
            pressed || filled -> Ui.HUD
            accent != 0 -> accent
            else -> 0x4738F3FF
        }
        canvas.drawRoundRect(box, pillRadius, pillRadius, line)

        // The glow reuses the line paint; the width and colour set above are overwritten here and
        // set again on the next draw.
        if (pressed) { // a wider glow ring
            line.strokeWidth = sw * 3
            line.color = 0x3338F3FF
            canvas.drawRoundRect(box, pillRadius, pillRadius, line)
        }

        // brackets only on non-round frames big enough to hold them
        if (round || b.width() <= br * 3 || b.height() <= br * 1.6f) return
        line.strokeWidth = sw * 2
        line.color = Ui.HUD
        val l = b.left + sw
        val t = b.top + sw
        // This local r shadows the constructor's corner radius for the rest of draw.
        val r = b.right - sw
        val bb = b.bottom - sw

        // top-left
        canvas.drawLine(l, t, l + br, t, line)
        canvas.drawLine(l, t, l, t + br, line)
        // bottom-right
        canvas.drawLine(r, bb, r - br, bb, line)
        canvas.drawLine(r, bb, r, bb - br, line)
    }

    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha; line.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter; line.colorFilter = colorFilter
    }

    /**
     * Reported as translucent because most fill colours carry partial alpha.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
