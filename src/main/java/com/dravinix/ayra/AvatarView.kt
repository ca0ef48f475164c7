/*
 * Shows an animated avatar as a circular video disc with canvas effects around it: a glow, rings,
 * waveform bars and butterflies. Two Slot TextureViews take turns: show() starts the next clip in
 * the unused slot and, once its MediaPlayer is prepared, fades it in while fading out and stopping
 * the old one. Each onDraw calls tickRoop() to pick a clip through want(), then eases pulse,
 * energy and bfly toward targets taken from mode and the smoothed mic/out levels. dispatchDraw
 * paints the overlays on top of the video and reposts invalidation every 33 ms while the view is
 * shown, which keeps both the animation and the clip selection running. Callers feed mic()/out()
 * levels, set mode, and call pause/resume/release.
 */
package com.dravinix.ayra

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class AvatarView(c: Context) : FrameLayout(c) {

    // Square container clipped to a circle; the video slots fill it.
    private val disc = FrameLayout(c).apply {
        // The oval matches the disc's own bounds, and clipToOutline below then clips both video
        // slots to that circle.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) = o.setOval(0, 0, v.width, v.height)
        }
        clipToOutline = true
        setBackgroundColor(Color.parseColor("#04081C"))
    }

    // Two TextureView slots so the next loop FADES in over the current one
    // (no grey/frozen-frame gap between videos).
    private val slots = arrayOf(Slot(c), Slot(c))
    /**
     * Index of the slot currently shown, or -1 before any clip has started; show() treats -1 as
     * "use slot 0 with the slower 700 ms fade".
     */
    private var active = -1

    /**
     * Key of the clip requested last; setFemale clears it so no stale key matches after the avatar
     * changes.
     */
    private var curKey = ""
    private var female = true        // default female avatar
    private var noor = true          // default noor variant
    /**
     * Nothing reacts at the moment of change: clip choice, colours and energy read mode on the
     * next frame.
     */
    var mode = Bus.State.OFF

    // Sadness window and the next time the hair-touch clip may play.
    private var sadUntil = 0L
    /**
     * Wall-clock ms after which tickRoop may start the one-shot hair clip.
     */
    private var nextHair = 0L

    /**
     * Returns early only when both flags are unchanged and a clip is already up; otherwise the
     * hair clip is held off 12 s and idle is forced into the other slot, so a switch between
     * avatars crossfades.
     */
    fun setFemale(f: Boolean, noorRoop: Boolean = noor) {
        if (f == female && noorRoop == noor && active >= 0) return
        female = f; noor = noorRoop; curKey = ""; nextHair = System.currentTimeMillis() + 12000
        show("idle", force = true)
    }

    // mic + output levels; decayed in onDraw
    private var micLevel = 0f
    private var outLevel = 0f
    /**
     * Half-and-half smoothing: level 0.2 and input 1.0 give 0.6; onDraw then decays it by 0.94 per
     * frame.
     */
    fun mic(v: Float) { micLevel = micLevel * 0.5f + v * 0.5f }
    /**
     * Weights the new sample at 0.6, so output levels follow speech faster than the mic level
     * does.
     */
    fun out(v: Float) { outLevel = outLevel * 0.4f + v * 0.6f }

    // Switches to the sad loop for a while when the text sounds sad.
    fun feel(text: String) {
        // Case-insensitive match anywhere in the text; a hit sets the window to 8 s from now,
        // replacing any earlier window rather than adding to it.
        if (Regex("(?i)udaas|udas|rona|ro rahi|ro raha|dukh|afsos|sad|اداس|رون|روتی|دکھ|افسوس|غم|آنسو").containsMatchIn(text))
            sadUntil = System.currentTimeMillis() + 8000
    }

    fun pause() { for (s in slots) s.pausePlayer() }
    /**
     * Only the active slot resumes; invalidate() restarts the draw loop, because dispatchDraw
     * reposts only while the view is shown.
     */
    fun resume() { val i = active; if (i >= 0) slots[i].resumePlayer(); invalidate() }
    fun release() { for (s in slots) s.release() }

    /**
     * Disc radius is 34% of the shorter side, e.g. 1000×1600 gives 340 px and a 680 px disc;
     * layout, measure and all drawing share it.
     */
    private fun discR() = min(width, height) * 0.34f

    init {
        // FrameLayout skips onDraw unless told otherwise; unclipped children let the disc scale
        // and lift without being cut off.
        setWillNotDraw(false)
        setClipChildren(false)
        addView(disc)
        // Slots start invisible so the first clip fades in from zero.
        for (s in slots) { disc.addView(s, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); s.alpha = 0f }
    }
    /**
     * Centres the disc and makes both slots fill it, replacing FrameLayout's normal child
     * placement.
     */
    override fun onLayout(ch: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val rv = discR().toInt()
        val cx = (r - l) / 2; val cy = (b - t) / 2
        disc.layout(cx - rv, cy - rv, cx + rv, cy + rv)
        for (s in slots) s.layout(0, 0, rv * 2, rv * 2)
    }
    /**
     * After the normal measure pass, the disc is measured again at exactly its diameter so the
     * size agrees with onLayout.
     */
    override fun onMeasure(ws: Int, hs: Int) {
        super.onMeasure(ws, hs)
        val s = discR().toInt() * 2
        disc.measure(MeasureSpec.makeMeasureSpec(s, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(s, MeasureSpec.EXACTLY))
    }

    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val wing = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arcBox = RectF()

    /**
     * Origin of the animation clock; the elapsed seconds since it drive every rotation and
     * oscillation.
     */
    private var t0 = System.nanoTime()
    /**
     * Eased talk signal from 0 upward; scales and lifts the disc while speaking.
     */
    private var pulse = 0f
    /**
     * Eased overall intensity; it sets glow strength and gates the waveform ring.
     */
    private var energy = 0f
    private var bfly = 0f   // 0..1 butterfly presence (fades in/out)
    /**
     * Dashes 10 px on and 8 px off, used by the HUD's rotating ring.
     */
    private val dash = android.graphics.DashPathEffect(floatArrayOf(10f, 8f), 0f)

    /**
     * Returns null when the current variant lacks the clip: the noor female and the male have only
     * idle and sad, and only the other female has listen and hair.
     */
    private fun res(key: String): Int? {
        if (female && noor) return when (key) { "idle" -> R.raw.av_f_noor; "sad" -> R.raw.av_f_noor_sad; else -> null }
        return if (female) when (key) {
            "idle" -> R.raw.av_loop_female; "listen" -> R.raw.av_f_listen; "sad" -> R.raw.av_f_sad; "hair" -> R.raw.av_f_hair; else -> null
        } else when (key) { "idle" -> R.raw.av_loop_male; "sad" -> R.raw.av_m_sad; else -> null }
    }

    /**
     * Requests for keys the variant lacks are dropped, and active moves to the new slot at once
     * while the old slot keeps showing until the fade ends.
     */
    private fun show(key: String, force: Boolean = false) {
        if (key == curKey && !force) return
        val id = res(key) ?: return
        curKey = key
        val old = active
        // Alternates slots: -1→0, 0→1, 1→0.
        val next = if (old < 0) 0 else 1 - old
        // Only the hair clip plays once; every other clip loops.
        val slot = slots[next]; val loop = key != "hair"
        // New loop fades in over the old one end-to-end (no frozen/grey gap).
        slot.play(id, loop, onReady = {
            slot.animate().cancel()
            slot.animate().alpha(1f).setDuration(if (old < 0) 700 else 450).start()
            if (old >= 0) slots[old].animate().alpha(0f).setDuration(450).withEndAction {
                // If a later show() has already switched back to this slot, it is playing a new
                // clip and must not be stopped.
                if (active != old) slots[old].stopPlayer()
            }.start()
        }, onDone = {
            // hair touch plays once → back to her loop + a fresh random rest
            if (curKey == "hair") { nextHair = System.currentTimeMillis() + 12000 + (Math.random() * 6000).toLong(); show(want()) }
        })
        active = next
    }

    // Which clip should be showing right now.
    private fun want(): String = when {
        System.currentTimeMillis() < sadUntil -> "sad"
        female && mode == Bus.State.LISTENING -> "listen"
        else -> "idle"
    }

    private fun tickRoop() {
        // Nothing has played yet, so start the idle loop first.
        if (active < 0) { show("idle"); return }
        val w = want()
        // While the hair clip runs, any non-idle want (sad or listen) cuts it short; otherwise
        // onDone returns to the loop.
        if (curKey == "hair") {
            // finish the touch unless a sadness moment interrupts
            if (w != "idle") show(w)
            return
        }
        // Switches only when the variant has a clip for the wanted key; otherwise the current clip
        // keeps playing.
        if (w != curKey && res(w) != null) { show(w); return }
        if (curKey == "idle" && female && !noor && mode != Bus.State.SPEAKING
            && System.currentTimeMillis() > nextHair) {
            // A 15 s guard against restarting; onDone replaces it with the randomized rest.
            nextHair = System.currentTimeMillis() + 15000
            show("hair")
        }
    }

    // Updates levels and animation state, then draws the glow behind the disc.
    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        val r = discR()
        // Elapsed seconds since t0.
        val t = (System.nanoTime() - t0) / 1_000_000_000f
        tickRoop()

        // Per-frame decay: at 0.94 the mic level halves in about 11 frames, and at 0.92 the output
        // level in about 8.
        micLevel *= 0.94f; outLevel *= 0.92f
        val speaking = mode == Bus.State.SPEAKING
        // E.g. outLevel 0.5 with the sine at 0 gives 0.3 + 0.4 = 0.7; pulse then closes 12% of the
        // gap each frame.
        val talkSig = if (speaking) (0.3f + outLevel * 0.8f + 0.2f * sin(t * 3.8f)) else 0f
        pulse += (talkSig - pulse) * 0.12f
        val targetEnergy = when (mode) {
            Bus.State.SPEAKING -> 0.55f + outLevel * 0.45f
            Bus.State.LISTENING -> 0.3f + micLevel * 0.7f
            else -> 0.12f
        }
        // The idle target of 0.12 sits below the waveform's 0.15 threshold, so the bars appear
        // only while listening or speaking and fade out as energy eases back.
        energy += (targetEnergy - energy) * 0.08f

        // butterflies fade in while the female avatar speaks
        bfly += ((if (female && speaking) 1f else 0f) - bfly) * 0.05f

        // pulse 1 scales the disc by 2% and lifts it by 2.5 dp.
        disc.scaleX = 1f + pulse * 0.02f; disc.scaleY = disc.scaleX
        disc.translationY = -pulse * 2.5f * resources.displayMetrics.density

        val col = stateColor()
        // The disc radius is about 0.645 of g, so the gradient's brightest stop at 0.55 lies
        // behind the video; the centre alpha is 90 + 120·energy, e.g. 104 when idle.
        val g = 1.55f * r
        glow.shader = RadialGradient(cx, cy, g,
            intArrayOf(withA(col, (90 + energy * 120).toInt()), withA(col, 30), Color.TRANSPARENT),
            floatArrayOf(0.55f, 0.80f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, g, glow); glow.shader = null
    }

    /**
     * Runs after the children draw, so everything here lies on top of the video.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val cx = width / 2f; val cy = height / 2f
        // Matches the disc's current scaled radius so the rings track the pulse.
        val r = discR() * (1f + pulse * 0.02f)
        val t = (System.nanoTime() - t0) / 1_000_000_000f
        val d = resources.displayMetrics.density
        val col = stateColor()

        // ---- video disc's own vignette (feathers its edge so it blends) ----
        glow.shader = RadialGradient(cx, cy, r + 1,
            intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, Color.argb(200, 4, 8, 28)),
            floatArrayOf(0f, 0.86f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, r + 1, glow); glow.shader = null

        // ---- soft state ring hugging the face ----
        stroke.strokeWidth = 2.2f * d
        stroke.color = withA(col, 210)
        canvas.drawCircle(cx, cy, r + 3 * d, stroke)

        // ---- rotating HUD rings, or two pairs of rotating arcs ----
        if (Ui.hud) hudRings(canvas, cx, cy, r, if (Ui.still) 0f else t, d)
        else {
            val r3 = r + 12 * d; arcBox.set(cx - r3, cy - r3, cx + r3, cy + r3)
            stroke.strokeWidth = 3f * d; stroke.color = withA(Ui.CYAN, 230)
            // Angles are in degrees: 40°/s is one turn every 9 s.
            canvas.drawArc(arcBox, t * 40f, 70f, false, stroke)
            stroke.color = withA(Ui.VIOLET, 220)
            canvas.drawArc(arcBox, t * 40f + 180f, 45f, false, stroke)
            val r4 = r + 20 * d; arcBox.set(cx - r4, cy - r4, cx + r4, cy + r4)
            stroke.strokeWidth = 1.4f * d; stroke.color = withA(Ui.SKY, 120)
            canvas.drawArc(arcBox, -t * 25f, 110f, false, stroke)
            canvas.drawArc(arcBox, -t * 25f + 200f, 60f, false, stroke)
        }

        // ---- waveform ring ----
        if (energy > 0.15f) {
            val bars = 56
            stroke.strokeWidth = 2.2f * d
            val amp = if (mode == Bus.State.SPEAKING) outLevel else micLevel
            for (i in 0 until bars) {
                val ang = (2 * Math.PI * i / bars).toFloat()
                val phase = t * 6f + i * 0.9f
                val env = 0.5f + 0.5f * sin(phase) * cos(t * 2.3f + i * 0.37f)
                // E.g. amp 0.5, env 1, energy 0.5 gives 2 + 7 + 1.5 = 10.5 dp.
                val len = (2f + 14f * amp * env + 3f * energy * env) * d
                val r1 = r + 28 * d; val r2 = r1 + len
                stroke.color = withA(if (i % 2 == 0) col else Ui.SKY, (90 + 140 * energy).toInt().coerceAtMost(255))
                canvas.drawLine(cx + cos(ang) * r1, cy + sin(ang) * r1, cx + cos(ang) * r2, cy + sin(ang) * r2, stroke)
            }
        }

        // ---- butterflies flutter around the avatar ----
        if (bfly > 0.02f) butterflies(canvas, cx, cy, r, t, bfly)

        // Roughly 30 fps redraw loop; it stops while the view is hidden, and resume() restarts it.
        if (isShown) postInvalidateDelayed(33)
    }

    // HUD machinery: rotating dashed ring, sweep arcs and a ring of rotating ticks.
    private fun hudRings(c: Canvas, cx: Float, cy: Float, r: Float, t: Float, d: Float) {
        // dashed ring, slow rotation
        stroke.strokeWidth = 1.2f * d; stroke.color = Color.argb(115, 56, 243, 255); stroke.pathEffect = dash
        // save/restore keeps the rotation from leaking into later drawing, and the path effect is
        // cleared next so the other strokes stay solid.
        c.save(); c.rotate(t * 9f, cx, cy); c.drawCircle(cx, cy, r * 1.18f, stroke); c.restore()
        stroke.pathEffect = null
        // spinning sweep arcs
        val r1 = r * 1.36f; arcBox.set(cx - r1, cy - r1, cx + r1, cy + r1)
        stroke.strokeWidth = 2f * d; stroke.color = Color.argb(180, 56, 243, 255)
        c.drawArc(arcBox, -t * 25.7f, 80f, false, stroke)
        stroke.color = Color.argb(90, 122, 215, 255)
        c.drawArc(arcBox, -t * 25.7f + 180f, 80f, false, stroke)
        // rotating tick ring
        stroke.strokeWidth = 1f * d; stroke.color = Color.argb(70, 56, 243, 255)
        for (i in 0 until 36) {
            // 36 ticks 10° apart drifting 4°/s; every third tick is twice as long.
            val a = Math.toRadians((i * 10f + t * 4f).toDouble()).toFloat()
            val inr = r * 1.27f; val len = if (i % 3 == 0) 7f * d else 3.5f * d
            c.drawLine(cx + cos(a) * inr, cy + sin(a) * inr, cx + cos(a) * (inr + len), cy + sin(a) * (inr + len), stroke)
        }
    }

    // Butterflies — soft glow, flapping oval wings — circling the avatar.
    private fun butterflies(c: Canvas, cx: Float, cy: Float, r: Float, t: Float, a: Float) {
        val d = resources.displayMetrics.density
        for (i in 0 until 5) {
            // Five butterflies phased about 72° apart, each circling a little faster than the
            // last.
            val ph = i * 1.26f
            val ang = t * (0.35f + i * 0.05f) + ph
            val dist = r * (1.08f + 0.18f * sin(t * 0.7f + ph))
            val bx = cx + cos(ang) * dist
            // The orbit is flattened to 92% vertically, with a 6 dp bob added.
            val by = cy + sin(ang) * dist * 0.92f - 6 * d * sin(t * 2f + ph)
            val flap = abs(sin(t * 9f + ph))            // wing beat 0..1
            val sz = (7f + (i % 3) * 2f) * d
            val tint = if (i % 2 == 0) Ui.CYAN else Color.parseColor("#9FD8FF")
            // 57.3 converts radians to degrees, and the extra 90° turns each butterfly along its
            // path.
            c.save(); c.translate(bx, by); c.rotate(ang * 57.3f + 90f)
            // soft glow
            wing.color = withA(tint, (60 * a).toInt())
            c.drawCircle(0f, 0f, sz * 1.6f, wing)
            // two upper wings that flap open/closed
            wing.color = withA(tint, (220 * a).toInt())
            val open = sz * (0.25f + 0.75f * flap)
            c.drawOval(-open, -sz, 0f, 0f, wing)          // left wing
            c.drawOval(0f, -sz, open, 0f, wing)           // right wing
            // lower wings
            wing.color = withA(Color.WHITE, (180 * a).toInt())
            c.drawOval(-sz * 0.7f, 0f, 0f, sz * 0.6f, wing)
            c.drawOval(0f, 0f, sz * 0.7f, sz * 0.6f, wing)
            c.restore()
        }
    }

    private fun stateColor(): Int = when (mode) {
        Bus.State.SPEAKING -> Ui.VIOLET
        Bus.State.LISTENING -> Ui.CYAN
        Bus.State.CONNECTING -> Ui.AMBER
        Bus.State.ERROR -> Ui.RED
        else -> Ui.SKY
    }
    private fun withA(c: Int, a: Int) = Color.argb(a.coerceIn(0, 255), Color.red(c), Color.green(c), Color.blue(c))

    // Two crossfading video slots under the avatar disc.
    private class Slot(c: Context) : TextureView(c), TextureView.SurfaceTextureListener {
        private var mp: MediaPlayer? = null
        private var surface: Surface? = null
        // A start deferred until a surface exists; a later play() before then replaces it.
        private var pending: (() -> Unit)? = null
        // Last clip played; used to restart playback when the surface comes back.
        private var lastId = 0
        private var lastLoop = true
        init { surfaceTextureListener = this; isOpaque = false }
        fun play(id: Int, loop: Boolean, onReady: () -> Unit, onDone: () -> Unit) {
            lastId = id; lastLoop = loop
            // Muted playback; the error listener returns true, marking errors as handled so
            // MediaPlayer does not go on to its completion callback.
            val start = { stopPlayer(); try {
                mp = MediaPlayer().apply {
                    setDataSource(context, Uri.parse("android.resource://${context.packageName}/$id"))
                    setSurface(surface); isLooping = loop; setVolume(0f, 0f)
                    setOnPreparedListener { p -> p.start(); onReady() }
                    setOnCompletionListener { onDone() }
                    setOnErrorListener { _, _, _ -> true }
                    prepareAsync()
                }
            } catch (e: Exception) { }; Unit }
            if (surface != null) start() else pending = start
        }
        // mp is cleared before stop/release so later calls see no player even if these throw.
        fun stopPlayer() { val m = mp; mp = null; try { m?.stop() } catch (e: Exception) {}; try { m?.release() } catch (e: Exception) {} }
        fun pausePlayer() { try { mp?.let { if (it.isPlaying) it.pause() } } catch (e: Exception) {} }
        fun resumePlayer() { try { mp?.start() } catch (e: Exception) {} }
        fun release() { stopPlayer(); surface?.release(); surface = null }
        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
            // Runs any deferred start; failing that, a slot that is visible (alpha above 0.5) but
            // has no player restarts its last clip as a loop without callbacks.
            surface = Surface(st); pending?.let { pending = null; it() }
                ?: run { if (lastId != 0 && alpha > 0.5f && mp == null) play(lastId, true, {}, {}) }
        }
        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
        // Returning true lets the TextureView release the SurfaceTexture; the player is stopped
        // first because its output surface is going away.
        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { stopPlayer(); surface?.release(); surface = null; return true }
        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
    }
}
