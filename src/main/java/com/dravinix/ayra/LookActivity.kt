package com.dravinix.ayra

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.content.Intent
import android.widget.Toast

/**
 * Takes a photo with the system camera app, or picks one from the gallery,
 * and hands the JPEG either to a waiting tool through [LookWait] or to the
 * running live session.
 */
class LookActivity : Activity() {
    // held across config changes or the URI vanishes (a rotate mid-camera)
    private var shot: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // restored after a config change: the camera or picker is already
        // open, only the output URI needs carrying
        if (savedInstanceState != null) {
            // Brings back the MediaStore entry the camera is writing into.
            shot = savedInstanceState.getParcelable("shot")
            // Returning here keeps a second camera or picker from opening.
            return
        }
        if (intent.getBooleanExtra("gallery", false)) {
            try {
                startActivityForResult(
                    android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
                        .setType(IMAGE_ANY)
                        .addCategory(android.content.Intent.CATEGORY_OPENABLE),
                    RC_GALLERY,
                )
            } catch (e: Exception) {
                // no picker on this device — release a waiting tool
                Toast.makeText(this, "Gallery nahi khuli", Toast.LENGTH_SHORT).show()
                // Releases a waiting tool without a photo; the jpeg slot is not set here.
                LookWait.latch?.countDown()
                finish()
            }
            return
        }
        val cam = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.getBooleanExtra("front", false)) {
            // Several front-camera keys are sent because camera apps read different ones; any a
            // camera app does not read is ignored.
            cam.putExtra("android.intent.extras.CAMERA_FACING", 1)
            cam.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
            cam.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
            cam.putExtra("com.google.assistant.extra.USE_FRONT_CAMERA", true)
        }
        // a MediaStore entry the camera writes the full-resolution shot into;
        // without EXTRA_OUTPUT only a small thumbnail comes back
        val dest = runCatching {
            contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                android.content.ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "ayra_look_${System.currentTimeMillis()}.jpg")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    if (android.os.Build.VERSION.SDK_INT >= 29)
                        put(MediaStore.Images.Media.IS_PENDING, 0)
                },
            )
        }.getOrNull()
        // Stored before launching so onSaveInstanceState can carry it across a rotation.
        shot = dest
        if (dest != null) {
            cam.putExtra(MediaStore.EXTRA_OUTPUT, dest)
            // The camera app needs write access to fill the entry.
            cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        try {
            startActivityForResult(cam, RC)
        } catch (e: Exception) {
            // no camera app — drop the empty entry and release a waiting tool
            Toast.makeText(this, "Camera nahi khula", Toast.LENGTH_SHORT).show()
            dest?.let { runCatching { contentResolver.delete(it, null, null) } }
            LookWait.latch?.countDown()
            finish()
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putParcelable("shot", shot)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        super.onActivityResult(req, res, data)
        // A missing question becomes an empty string.
        val q = intent.getStringExtra("q") ?: ""
        if (req == RC_GALLERY) {
            // Null when the pick was cancelled or returned no URI.
            val jpeg = if (res == Activity.RESULT_OK) data?.data?.let { shrinkJpeg(this, it) } else null
            // a waiting tool takes the picked photo directly, or null when
            // the pick was cancelled
            LookWait.latch?.let {
                // Set before countDown so the waiter reads it once await returns.
                LookWait.jpeg = jpeg
                it.countDown()
                // Returning keeps the photo from also going to the live session.
                finish()
                return
            }
            val conv = AyraService.live
            if (jpeg != null && conv != null) {
                // a SHARED image, not a capture
                conv.sendImage(jpeg, SHARE_NOTE, kind = "share")
            }
            finish()
            return
        }
        // Any decode or compress failure turns into null, the same as a cancel.
        val jpeg = if (res == Activity.RESULT_OK) runCatching {
            // the camera wrote the full-res shot to the MediaStore entry;
            // without one, use the thumbnail in the result extras
            val uri = shot
            val bmp = if (uri != null) decode(uri) else data?.extras?.get("data") as? android.graphics.Bitmap
            bmp?.let {
                val out = java.io.ByteArrayOutputStream()
                it.compress(android.graphics.Bitmap.CompressFormat.JPEG, 82, out)
                out.toByteArray()
            }
        }.getOrNull() else null
        // don't leave the shot behind in MediaStore
        shot?.let { runCatching { contentResolver.delete(it, null, null) } }
        // a waiting tool takes the photo — unblock it now
        LookWait.latch?.let {
            // Set before countDown, as in the gallery branch.
            LookWait.jpeg = jpeg
            it.countDown()
            finish()
            return
        }
        // otherwise the photo goes to the live session, if one is running
        val conv = AyraService.live
        // Each of the three outcomes gets its own toast or send.
        if (jpeg == null) {
            Toast.makeText(this, "Tasveer nahi li gayi", Toast.LENGTH_SHORT).show()
        } else if (conv == null) {
            Toast.makeText(this, "Pehle mic daba kar baat shuru karein, phir 📷", Toast.LENGTH_LONG).show()
        } else {
            conv.sendImage(jpeg, q)
        }
        finish()
    }

    /**
     * Returns null when the stream cannot be opened or decoded.
     */
    private fun decode(u: Uri): android.graphics.Bitmap? {
        // bounds-first subsampling keeps a large frame from being decoded
        // at full size
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A non-positive width means the bounds pass could not read the image.
        if (bounds.outWidth <= 0) return null
        var sample = 1
        // A 4000px side stops at sample 2 (4000/4 = 1000 < 1024), decoding to about 2000px.
        while (bounds.outWidth.coerceAtLeast(bounds.outHeight) / (sample * 2) >= 1024) sample *= 2
        val raw = contentResolver.openInputStream(u)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // cap the longest side at 1280px
        val max = raw.width.coerceAtLeast(raw.height)
        return if (max > 1280)
            // Multiplying before dividing keeps integer precision: 2000x1500 becomes 1280x960.
            android.graphics.Bitmap.createScaledBitmap(raw, raw.width * 1280 / max, raw.height * 1280 / max, true)
        else raw
    }

    /**
     * Distinct codes let onActivityResult tell a gallery pick from a capture.
     */
    companion object { const val RC = 7; const val RC_GALLERY = 8 }
}
