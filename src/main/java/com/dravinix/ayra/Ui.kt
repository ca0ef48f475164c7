package com.dravinix.ayra

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView

/** Color and font tokens + helpers to build the UI in code. */
object Ui {
    // Deep-space palette.
    val BG = Color.parseColor("#050920"); val CYAN = Color.parseColor("#2FF3EC")
    val SKY = Color.parseColor("#4FC3FF"); val VIOLET = Color.parseColor("#A855F7")
    val PINK = Color.parseColor("#F472B6"); val AMBER = Color.parseColor("#FBBF24")
    val RED = Color.parseColor("#F43F5E"); val GREEN = Color.parseColor("#4ADE80")
    val TEXT = Color.parseColor("#EAF2FF"); val MUTED = Color.parseColor("#8FA3C8")
    val MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val BOLD = Typeface.create("sans-serif", Typeface.BOLD)
    val LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL)

    /** True when the chosen look is "hud"; the builders key off it. */
    @JvmStatic
    var hud = false
    /** True when the system animator duration scale is 0 (animations turned off). */
    @JvmStatic
    var still = false
    /**
     * hud is true only for the exact look "hud". A missing scale setting defaults to 1f and counts
     * as animations on, and any lookup error leaves still false.
     */
    fun load(c: Context, p: Prefs) { hud = p.look == "hud"; still = try {
        Settings.Global.getFloat(c.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f } catch (e: Exception) { false } }

    /** HUD-theme accents. */
    val HUD = Color.parseColor("#38F3FF")
    val HUD2 = Color.parseColor("#7AD7FF")
    val MONO = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    fun dp(c: Context, v: Float) = v * c.resources.displayMetrics.density
    /**
     * The Int overload truncates: 3dp at density 1.5 is 4.5px, which becomes 4.
     */
    fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()

    /** Glass surface: flat tinted fill + 1px hairline, with a top sheen layered over it.
     *  HUD theme: the holo frame instead, accented with the tint only when it is bright and not too transparent.
     *  @param alpha fill alpha 0..255
     *  @param stroke hairline color */
    fun glass(c: Context, radius: Int, tint: Int = Color.WHITE, alpha: Int = 22,
              stroke: Int = 0x38FFFFFF): Drawable {
        // Bright means the RGB channel sum is over 330 of 765; CYAN is 47+243+236 = 526. White and
        // the default alpha of 22 never pass, so the default glass gets a plain frame.
        if (hud) { val bright = Color.red(tint) + Color.green(tint) + Color.blue(tint) > 330
            return holo(c, radius, false, if (tint != Color.WHITE && bright && alpha >= 30) tint else 0) }
        val r = dp(c, radius).toFloat()
        val base = GradientDrawable().apply {
            cornerRadius = r; setColor(Color.argb(alpha, Color.red(tint), Color.green(tint), Color.blue(tint)))
            setStroke(dp(c, 1), stroke) }
        val sheen = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0x1CFFFFFF, 0x00FFFFFF)).apply { cornerRadius = r }
        // The sheen stops short of the bottom edge.
        return LayerDrawable(arrayOf(base, sheen)).apply { setLayerInsetBottom(1, (dp(c, radius) * 1.2f).toInt()) }
    }

    /** Gradient surface. HUD theme: the holo frame, filled when the first color is opaque and bright. */
    fun gradient(c: Context, radius: Int, colors: IntArray,
                 o: GradientDrawable.Orientation = GradientDrawable.Orientation.TL_BR): Drawable {
        // An empty array reads as color 0, which has alpha 0, so it gets the outlined HUD2 frame.
        if (hud) { val first = colors.firstOrNull() ?: 0
            val bright = Color.alpha(first) >= 240 && Color.red(first) + Color.green(first) + Color.blue(first) > 330
            // Bright gradients become a filled frame; others an outlined frame with the HUD2 accent.
            val accent = if (bright) 0 else HUD2
            return holo(c, radius, bright, accent)
        }
        return GradientDrawable(o, colors).apply { cornerRadius = dp(c, radius).toFloat() }
    }

    /** HUD frame as a press-state selector: one HoloFrame for the pressed state, one for the rest.
     *  The corner radius is clamped to 6dp. */
    fun holo(c: Context, radius: Int, filled: Boolean, accent: Int = 0): Drawable {
        // The clamp applies in dp before conversion: radius 20 becomes 6dp, which is 18px at
        // density 3.
        val r = dp(c, Math.min(radius, 6)).toFloat()
        return StateListDrawable().apply {
            // StateListDrawable uses the first matching entry. The empty state set matches every
            // state, so it must stay after the pressed entry.
            addState(intArrayOf(android.R.attr.state_pressed), holoOne(c, r, filled, accent, true))
            addState(intArrayOf(), holoOne(c, r, filled, accent, false))
        }
    }
    private fun holoOne(c: Context, r: Float, filled: Boolean, accent: Int, pressed: Boolean) =
        HoloFrame(dp(c, 1f), dp(c, 14f), r, filled, pressed, accent)

    /**
     * strokeW is in pixels. The stroke is drawn only when strokeW is above 0.
     */
    fun circle(color: Int, stroke: Int = 0, strokeW: Int = 0) =
        GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color)
            if (strokeW > 0) setStroke(strokeW, stroke) }

    fun text(c: Context, s: CharSequence, size: Float, color: Int = TEXT, face: Typeface = MEDIUM): TextView =
        TextView(c).apply { text = s; textSize = size; setTextColor(color); typeface = face
            // Only labels whose face equals BOLD are restyled, and only those also left at TEXT
            // color get the HUD glow.
            if (hud) { // HUD theme: bold labels become tracked monospace caps, default-colored ones get a glow
                if (face == BOLD) { typeface = MONO; isAllCaps = true; letterSpacing = 0.08f
                    if (color == TEXT) { setTextColor(HUD); setShadowLayer(dp(c, 6f), 0f, 0f, 0x8C38F3FF.toInt()) } }
            } }

    /** Draws the screen behind the system bars and pads the root by the bar/cutout/keyboard insets. */
    fun edgeToEdge(a: Activity, root: View, extraTop: Int = 0, extraBottom: Int = 0) {
        val w = a.window
        if (Build.VERSION.SDK_INT >= 30) w.setDecorFitsSystemWindows(false)
        else @Suppress("DEPRECATION") w.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        w.statusBarColor = Color.TRANSPARENT
        w.navigationBarColor = Color.TRANSPARENT
        // Left and right padding are read once. Each inset pass reuses them, so repeated passes
        // never add up, while top and bottom padding are replaced every time.
        val l = root.paddingLeft; val r = root.paddingRight
        root.setOnApplyWindowInsetsListener { v, i ->
            val top: Int; val bottom: Int
            if (Build.VERSION.SDK_INT >= 30) {
                val bars = i.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                val ime = i.getInsets(WindowInsets.Type.ime())
                // Bottom takes the larger of bar and keyboard insets, never their sum. With the
                // keyboard open, the bottom pad equals the keyboard height.
                top = bars.top; bottom = maxOf(bars.bottom, ime.bottom)
            } else { @Suppress("DEPRECATION") top = i.systemWindowInsetTop
                @Suppress("DEPRECATION") bottom = i.systemWindowInsetBottom }
            // The insets are returned as received.
            v.setPadding(l, top + extraTop, r, bottom + extraBottom); i
        }
        // This makes the listener run even if insets were already dispatched before it was set.
        root.requestApplyInsets()
    }

    fun lp(w: Int, h: Int) = ViewGroup.MarginLayoutParams(w, h)
}
