/*
 * Builds a full-screen overlay with a SkyView behind a centred stack: a logo with two rings, the
 * name, a subtitle, a progress bar with status text, and a footer label. It then starts the entry
 * animations. A background thread calls Memory.get, sleeps until at least 1800 ms have passed
 * since construction, and posts finish to the UI thread. finish fades the overlay out, then
 * cancels the tracked animators, detaches it and calls onDone, guarded by done so this happens
 * only once.
 */
package com.dravinix.ayra

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

// Animated splash: living sky + logo with pulsing and rotating rings + status copy + progress bar.
// Stays at least ~1.8s while memory loads, then removes itself with a fade.
class SplashView(c: Context, female: Boolean, name: String, private val onDone: () -> Unit) : FrameLayout(c) {
    /**
     * Holds only the ValueAnimators started through anim(). The ViewPropertyAnimator runs on logo
     * and ring1 are not tracked here.
     */
    private val anims = mutableListOf<ValueAnimator>()
    /**
     * Makes a second finish call return immediately, so onDone cannot run twice.
     */
    private var done = false
    init {
        // Being clickable makes the overlay consume touches instead of passing them to the views
        // beneath it.
        isClickable = true
        // -1 is MATCH_PARENT. The sky is added first, so it draws behind the stack.
        addView(SkyView(c), LayoutParams(-1, -1))
        // center stack
        val stack = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        addView(stack, LayoutParams(-1, -1))
        val logoFrame = FrameLayout(c)
        val ring1 = View(c).apply { background = Ui.circle(0x00000000, 0x552FF3EC, d(1)) }
        val ring2 = View(c).apply { background = Ui.circle(0x182FF3EC, 0xAA2FF3EC.toInt(), d(2)) }
        val logo = ImageView(c).apply {
            // female selects the logo drawable, the subtitle wording and the status verb endings.
            setImageResource(if (female) R.drawable.logo_f else R.drawable.logo_m)
            scaleType = ImageView.ScaleType.CENTER_CROP
            outlineProvider = object : ViewOutlineProvider() {
                // An oval outline plus clipToOutline crops the image to a circle that fits the
                // view bounds.
                override fun getOutline(v: View, o: Outline) { o.setOval(0, 0, v.width, v.height) }
            }
            clipToOutline = true
        }
        // Rings of 196 and 164 dp and a 140 dp logo nest centred inside the 210 dp frame.
        logoFrame.addView(ring1, LayoutParams(d(196), d(196), Gravity.CENTER))
        logoFrame.addView(ring2, LayoutParams(d(164), d(164), Gravity.CENTER))
        logoFrame.addView(logo, LayoutParams(d(140), d(140), Gravity.CENTER))
        stack.addView(logoFrame, LinearLayout.LayoutParams(d(210), d(210)))
        stack.addView(Ui.text(c, name, 34f, Ui.TEXT, Ui.BOLD).apply {
            gravity = Gravity.CENTER; letterSpacing = 0.08f
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = d(18) })
        stack.addView(Ui.text(c, if (female) "Aap ki apni AI saathi" else "Aap ka apna AI saathi", 14f, Ui.MUTED).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = d(4) })
        // progress bar
        val barTrack = FrameLayout(c).apply { background = GradientDrawable().apply { cornerRadius = Ui.dp(context, 3f); setColor(0x22FFFFFF) } }
        val barFill = View(c).apply {
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Ui.CYAN, if (Ui.hud) Ui.HUD2 else Ui.VIOLET)).apply { cornerRadius = Ui.dp(context, 3f) }
            // With the pivot at the left edge, scaleX grows the fill rightward from empty to full
            // width.
            pivotX = 0f; scaleX = 0f
        }
        barTrack.addView(barFill, LayoutParams(-1, -1))
        stack.addView(barTrack, LinearLayout.LayoutParams(d(200), d(5)).apply { topMargin = d(34) })
        // The male form replaces every "rahi" with "raha" and keeps the rest of the string.
        fun tail(s: String) = if (female) s else s.replace("rahi", "raha")
        val statuses = listOf(tail("Tayyar ho rahi hoon…"), tail("Yaadein khol rahi hoon…"), tail("Awaaz tayyar kar rahi hoon…"))
        val status = Ui.text(c, statuses[0], 12.5f, Ui.CYAN).apply { gravity = Gravity.CENTER; letterSpacing = 0.04f }
        stack.addView(status, LinearLayout.LayoutParams(-2, -2).apply { topMargin = d(12) })

        addView(Ui.text(c, "Dravinix", 12f, Ui.MUTED).apply { letterSpacing = 0.2f },
            LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = d(36) })

        // animations
        logo.scaleX = 0.85f; logo.scaleY = 0.85f; logo.alpha = 0f
        // The logo grows from 85% scale and fades in over 650 ms.
        logo.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(650).setInterpolator(AccelerateDecelerateInterpolator()).start()
        // Records the animator before starting it, so finish and detach can cancel it.
        fun anim(p: ValueAnimator) { anims.add(p); p.start() }
        anim(ValueAnimator.ofFloat(0f, 1f).apply {
            // This pulse repeats forever, so it is kept in anims and cancelled in finish(), or on
            // detach when finish never runs.
            duration = 1400; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
            addUpdateListener { val v = it.animatedValue as Float; ring2.scaleX = 1f + 0.06f * v; ring2.scaleY = 1f + 0.06f * v; ring2.alpha = 0.6f + 0.4f * v }
        })
        // One full turn over 6000 ms. It does not repeat and is not in anims.
        ring1.animate().rotationBy(360f).setDuration(6000).setInterpolator(LinearInterpolator()).start()
        anim(ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1700; interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { val f = it.animatedValue as Float; barFill.scaleX = f
                // The index is floor(f × 3) capped at 2: f 0.3 gives 0, 0.5 gives 1, and 0.7 or
                // 1.0 give 2. This keeps f = 1 from indexing past the list.
                status.text = statuses[minOf(statuses.size - 1, (f * statuses.size).toInt())] }
        })
        // ~1.8s minimum; bootstrap work happens concurrently.
        val t0 = System.currentTimeMillis()
        Thread {
            // Any Exception from Memory.get is swallowed, so the splash still finishes.
            try { Memory.get(c.applicationContext) } catch (_: Exception) {}
            // If Memory.get took 500 ms, the thread sleeps about 1300 ms. If it took longer than
            // 1800 ms, it does not sleep.
            val wait = 1800 - (System.currentTimeMillis() - t0)
            if (wait > 0) Thread.sleep(wait)
            // post moves finish onto the UI thread, where view and animation calls belong.
            post { finish() }
        }.start()
    }
    private fun d(v: Int) = Ui.dp(context, v)
    // Detached early (activity closed or recreated): the posted finish never runs, so stop here.
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); anims.forEach { it.cancel() } }
    private fun finish() {
        if (done) return; done = true
        // Cancelling, removal and onDone all wait for the 380 ms fade's end action, so onDone runs
        // only after the overlay is gone. The safe cast skips removal when there is no parent.
        animate().alpha(0f).setDuration(380).withEndAction {
            anims.forEach { it.cancel() }
            (parent as? ViewGroup)?.removeView(this)
            onDone()
        }.start()
    }
}
