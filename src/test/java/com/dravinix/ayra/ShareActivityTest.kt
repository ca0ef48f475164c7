/*
 * Sends ShareActivity an image through ACTION_SEND and checks both routes: with no session the
 * picture is parked in PendingShare and MainActivity opens with the share-talk action; with
 * AyraService listening the picture goes straight to the model as a JPEG part followed by
 * SHARE_NOTE, with a toast and no activity start.
 */
package com.dravinix.ayra

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uri = Uri.parse("content://gallery/photo/1")

    @Before fun photo() {
        // A real 64×48 PNG made with desktop ImageIO is served for the content uri, so the
        // activity has an actual image to decode.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        // Clears any picture parked by an earlier test so each take below sees only this test's
        // share.
        PendingShare.take()
    }

    /**
     * Only create runs, so the activity must do its routing there.
     */
    private fun share() = Robolectric.buildActivity(ShareActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)).create().get()

    @Test fun withoutSessionPhotoIsParkedAndMainOpened() {
        val a = share()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ComponentName(app, MainActivity::class.java) to ShareActivity.ACTION_SHARE_TALK, next.component to next.action)
        assertTrue(a.isFinishing)
        assertNotNull(PendingShare.take())
    }

    @Test fun liveSessionGetsPhotoDirectly() {
        // A Gemini key and a fake mic let AyraService open a session.
        Prefs(app).geminiKey = "k"; fakeMic()
        val model = FakeModel()
        val svc = Robolectric.buildService(AyraService::class.java, Intent(app, AyraService::class.java)).create().startCommand(0, 1)
        // The setup message is taken first so the next one read is the share's clientContent; the
        // state wait makes the share see a live session.
        model.next("setup")
        waitFor("listening") { Bus.state == Bus.State.LISTENING }
        val a = share()
        assertEquals("Ayra ko dikha di", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        assertNull(PendingShare.take())
        val parts = model.next("clientContent").getJSONArray("turns").getJSONObject(0).getJSONArray("parts")
        // A PNG went in and image/jpeg comes out, so the picture is re-encoded before sending.
        assertEquals("image/jpeg", parts.getJSONObject(0).getJSONObject("inlineData").getString("mimeType"))
        assertEquals(SHARE_NOTE, parts.getJSONObject(1).getString("text"))
        svc.destroy(); model.server.shutdown()
    }
}
