/*
 * Tests Plan's daily free allowance and license handling against a stub server whose every reply
 * refuses the key with an error message; each test gets its own server and down shuts it.
 */
package com.dravinix.ayra

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.serve
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlanTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val p = Prefs(ctx)
    private val server = serve { MockResponse().setBody("""{"ok":false,"code":"invalid","error":"Key ghalat hai"}""") }

    @After fun down() = server.shutdown()

    @Test fun freeBudgetIsTenMinutesADay() {
        // The free budget is 600 s; using 650 floors it at 0, and setting usageDay to an old day
        // makes the next call start a fresh 600.
        assertEquals(600, Plan.secondsLeft(p))
        Plan.addUsage(p, 650)
        assertEquals(0, Plan.secondsLeft(p))
        p.usageDay = "20000101"
        assertEquals(600, Plan.secondsLeft(p))
    }

    @Test fun refusedActivationLeavesFreePlan() {
        p.activated = true; p.licenseKey = "OLD"; p.activatedOn = Plan.phoneId(ctx)
        // The key is trimmed and uppercased before it is sent with the phone id, and the refusal
        // comes back as false with the server's error text.
        assertEquals(false to "Key ghalat hai", Plan.activate(ctx, p, " ayra-123 "))
        val r = server.takeRequest()
        val body = JSONObject(r.body.readUtf8())
        assertEquals("/ai/api/license.php", r.path)
        assertEquals("AYRA-123" to Plan.phoneId(ctx), body.getString("key") to body.getString("machine"))
        // A refusal also clears the earlier activation, so the full plan is off and the free
        // budget applies again.
        assertFalse(p.activated || Plan.full(p))
        assertEquals(600, Plan.secondsLeft(p))
    }

    /**
     * A recent licenseChecked makes the first call send nothing; at 0 the check is due and its
     * reply lands on another thread, so the loop waits up to about 5 s for activated to drop, and
     * the final 1 s wait shows only one request went out.
     */
    @Test fun recheckRunsOnlyWhenDue() {
        p.activated = true; p.licenseKey = "AYRA-1"; p.licenseChecked = System.currentTimeMillis()
        Plan.recheckIfDue(ctx, p)
        p.licenseChecked = 0L
        Plan.recheckIfDue(ctx, p)
        assertEquals("AYRA-1", JSONObject(server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()).getString("key"))
        for (i in 0..50) if (p.activated) Thread.sleep(100)
        assertFalse(p.activated)
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }
}
