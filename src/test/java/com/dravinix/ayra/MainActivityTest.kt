/*
 * Robolectric tests drive MainActivity from its splash through onboarding, settings, Bus-driven
 * live states and share or care intents, checking the views it shows, the activities it starts and
 * the Prefs it writes. Prefs are set before open builds the activity and turns the main looper
 * until no SplashView is left; walk, all, one, text and desc then find views by class, exact text
 * or content description. Bus updates reach the views only after idle runs the main looper, so
 * screen assertions come after an idle. setUp and down clear PendingShare and return Bus to OFF,
 * so no test inherits another's share or session.
 */
package com.dravinix.ayra

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.serve

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: Application
    private lateinit var prefs: Prefs

    @Before fun setUp() {
        // Assertions read settings back through this Prefs object, so edits made in the settings
        // screen must land in the same storage it reads.
        app = RuntimeEnvironment.getApplication(); prefs = Prefs(app)
        // take empties any picture parked by an earlier test; its return value is ignored here.
        PendingShare.take()
    }
    /**
     * Bus is reached statically and outlives each activity, so putting it back to OFF and flushing
     * the looper keeps a listening or speaking state out of the next test.
     */
    @After fun down() { Bus.set(Bus.State.OFF); idle() }

    /**
     * Runs only the tasks already due on the main looper; delayed posts need idleFor to move the
     * clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first, parent before children; a plain View contributes just itself.
     */
    private fun walk(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
    private inline fun <reified T : View> all(a: Activity) = walk(a.window.decorView).filterIsInstance<T>()
    /**
     * single throws when the count is not exactly one, so a missing or duplicated widget fails
     * right here.
     */
    private inline fun <reified T : View> one(a: Activity) = all<T>(a).single()
    /**
     * Whole-text equality, not a substring, so the caption must match exactly and appear once.
     */
    private fun text(a: Activity, s: String) = all<TextView>(a).single { it.text.toString() == s }
    private fun desc(a: Activity, s: String) = walk(a.window.decorView).single { it.contentDescription == s }

    // The splash waits ~1.8 s on its own thread before it fades out.
    private fun open(i: Intent? = null): Activity {
        // setup runs create, start, resume and visible, so the splash is already in the tree when
        // polling starts.
        val a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        // Each of up to 100 rounds sleeps 50 ms of real time for the splash's own thread, then
        // advances the paused main clock by 3 s so anything it posted runs; at worst about 5 s of
        // wall time pass before fail.
        repeat(100) {
            if (all<SplashView>(a).isEmpty()) return a
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
        // fail throws, so the return is never reached; it only gives the function its Activity
        // result.
        fail("splash never ended"); return a
    }

    /**
     * With coarse location granted and a last-known GPS fix set, the forecast body served here
     * must become the weather line, with 31.2 shown as the whole number 31.
     */
    @Test fun screenOpensAfterSplashWithItsParts() {
        prefs.onboarded = true
        val server = serve { MockResponse().setBody("""{"current":{"temperature_2m":31.2,"weather_code":0,"is_day":1}}""") }
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            val lm = app.getSystemService(LocationManager::class.java)
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 31.52; longitude = 74.35; time = System.currentTimeMillis() })
            val a = open()
            // Exactly one view of each class must be in the tree; the class's simple name labels a
            // failing count.
            listOf(SkyView::class.java, AvatarView::class.java, PipelineView::class.java, MicButton::class.java)
                .forEach { k -> assertEquals(k.simpleName, 1, walk(a.window.decorView).count { k.isInstance(it) }) }
            text(a, "Mic dabayein aur baat karein")
            // the weather line fills in once the forecast arrives
            repeat(100) { if (Weather.line.isEmpty()) { Thread.sleep(50); idle() } }
            // The poll above gives up after 100 rounds of 50 ms without failing; this extra idle
            // delivers any view update still queued before the line is looked up.
            idle()
            text(a, "☀️ 31°")
            // nextStartedActivity returns the oldest start not yet read, so the camera tap must be
            // the first activity start since open.
            desc(a, "Camera").performClick()
            assertEquals(LookActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        } finally { server.shutdown() }
    }

    /**
     * Feeds Bus events and checks the pipeline steps: LISTENING gives LISTEN, a user partial HEAR,
     * a final user line THINK, a partial from kaam TOOL, SPEAKING SPEAK and OFF IDLE, with the
     * avatar mode and the mic following the state.
     */
    @Test fun busStatesAndLinesChangeWhatItShows() {
        prefs.onboarded = true; prefs.subtitles = true
        val a = open()
        val avatar = one<AvatarView>(a); val mic = one<MicButton>(a); val pipe = one<PipelineView>(a)
        Bus.set(Bus.State.LISTENING); idle()
        assertEquals(Bus.State.LISTENING, avatar.mode); assertTrue(mic.on)
        assertEquals(PipelineView.Step.LISTEN, pipe.step)
        text(a, "Sun rahi hoon…")
        Bus.partial("user", "kal ka"); idle(); assertEquals(PipelineView.Step.HEAR, pipe.step)
        Bus.line("user", "kal ka mausam?"); idle(); assertEquals(PipelineView.Step.THINK, pipe.step)
        Bus.partial("kaam", "weather"); idle(); assertEquals(PipelineView.Step.TOOL, pipe.step)
        // The second argument becomes the status caption checked below.
        Bus.set(Bus.State.SPEAKING, "Bata rahi hoon")
        // The line carries a control token, a bracketed cue and a run of spaces; the subtitle must
        // show only the spoken words with single spaces, and is visible only because subtitles
        // were turned on above.
        Bus.line("ayra", "<ctrl46>Kal [hansi] dhoop   hogi"); idle()
        assertEquals(PipelineView.Step.SPEAK, pipe.step)
        text(a, "Bata rahi hoon")
        assertEquals(View.VISIBLE, text(a, "Kal dhoop hogi").visibility)
        Bus.set(Bus.State.OFF); idle()
        assertFalse(mic.on); assertEquals(PipelineView.Step.IDLE, pipe.step)
    }

    @Test fun shareTalkHandsThePictureToTheSessionAndCareOpensATalk() {
        // A key, a fake mic and the audio permission let AyraService start its session; model.next
        // later returns what that session sent.
        prefs.onboarded = true; prefs.geminiKey = "k"; fakeMic()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val model = FakeModel()
        // behind AppCheck the talk's service is started directly, as the system would start it
        val svc = Robolectric.buildService(AyraService::class.java, Intent()).create().startCommand(0, 1)
        try {
            // Three bytes 1, 2, 3 encode in Base64 as AQID, the inline data expected in the first
            // part.
            PendingShare.put(byteArrayOf(1, 2, 3))
            val c = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).setAction(ShareActivity.ACTION_SHARE_TALK)).setup()
            // Opening with the share-talk action must consume the parked picture, leaving nothing
            // for a second take.
            assertNull(PendingShare.take())
            // The picture and SHARE_NOTE travel as two parts of the first turn of one
            // clientContent message.
            val parts = model.next("clientContent").getJSONArray("turns").getJSONObject(0).getJSONArray("parts")
            assertEquals("AQID", parts.getJSONObject(0).getJSONObject("inlineData").getString("data"))
            assertEquals(SHARE_NOTE, parts.getJSONObject(1).getString("text"))
            // A care intent delivered to the running activity must stamp careOpenerAt with the
            // current time, within 5 s.
            c.newIntent(Intent(app, MainActivity::class.java).setAction(Care.ACTION_OPEN))
            assertTrue(System.currentTimeMillis() - prefs.careOpenerAt < 5000)
        } finally { svc.destroy(); model.server.shutdown() }
    }

    /**
     * With no Gemini key the mic tap opens settings, and each edit below is checked straight in
     * Prefs with no save step.
     */
    @Test fun micWithoutKeyOpensSettingsWhereChangesLandInPrefs() {
        prefs.onboarded = true
        val a = open()
        one<MicButton>(a).performClick()
        // Outer spaces are trimmed before the key is stored.
        all<EditText>(a).single { it.hint == "Gemini API key" }.setText(" AIza-test ")
        assertEquals("AIza-test", prefs.geminiKey)
        // Choosing the female option sets gender to f and swaps in its default title; a title
        // picked afterwards replaces it.
        text(a, "Aurat").performClick()
        assertEquals("f", prefs.userGender); assertEquals("حضور", prefs.userTitle)
        text(a, "Ma'am").performClick(); assertEquals("Ma'am", prefs.userTitle)
        all<Switch>(a).single { it.text == "Subtitles" }.performClick(); assertTrue(prefs.subtitles)
        (text(a, "Ayaan").parent as View).performClick(); assertEquals("male", prefs.primaryForm); assertEquals("male", prefs.gender)
        // free plan: only the free modes are offered
        assertTrue(all<TextView>(a).none { it.text.toString() == "ustad" })
        // Only the free modes are listed, and picking one writes its label to prefs.mode.
        text(a, "assistant").performClick(); assertEquals("assistant", prefs.mode)
    }

    /**
     * Taps through onboarding, answering every permission request with a refusal, and checks the
     * order of requests, the single settings page opened and that onboarded ends true.
     */
    @Test fun onboardingAsksEachStepAndEndsOnboarded() {
        val a = open()
        val sa = shadowOf(a)
        val asked = mutableListOf<String>(); val opened = mutableListOf<String?>()
        // The platform's permission request intent lists the asked permissions under this extra;
        // the reply carries them back alongside the results.
        val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        // Eight taps reach every step; a tap that starts nothing ends its round early, and a start
        // without permission names is recorded as an opened action instead.
        repeat(8) {
            // Exactly one of the three button captions must be on screen at each step.
            all<TextView>(a).single { it.text in setOf("Aage", "Ijazat dein", "Shuru karein") }.performClick()
            val r = sa.nextStartedActivityForResult ?: return@repeat
            val perms = r.intent.getStringArrayExtra(names) ?: return@repeat run { opened += r.intent.action }
            asked += perms
            // the system's answer (all refused) comes back the way a real one would
            sa.receiveResult(r.intent, Activity.RESULT_OK, Intent().putExtra(names, perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(perms.size) { -1 }))
        }
        // Refusals do not stop the flow: every permission is still asked, in this order.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA), asked)
        // The battery optimisation page is the only start that is not a permission request.
        assertEquals(listOf(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), opened)
        assertTrue(prefs.onboarded)
        // After the last tap no view shows the final caption any more.
        assertTrue(all<TextView>(a).none { it.text.toString() == "Tayyar!" })
    }
}
