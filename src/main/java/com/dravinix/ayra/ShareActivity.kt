/*
 * Shrinks one image shared from another app and closes at once without showing UI. If
 * AyraService.live holds a running session, it gets the image with SHARE_NOTE right away.
 * Otherwise the image goes to PendingShare and MainActivity is started with ACTION_SHARE_TALK.
 */
package com.dravinix.ayra

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import java.io.ByteArrayOutputStream

// Receives a photo shared from any app ("Share to Ayra"). If a live session
// is running the photo is sent to it directly; otherwise it is stashed and
// the app is opened in talk mode.
class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri: Uri? = intent?.getParcelableExtra(Intent.EXTRA_STREAM)
        // A missing stream extra and an unreadable image both give null, which ends in the error
        // toast.
        val bytes = uri?.let { shrinkJpeg(this, it) }
        val live = AyraService.live
        when {
            bytes == null -> Toast.makeText(this, "Tasveer khul nahi saki", Toast.LENGTH_SHORT).show()
            live != null -> {
                // Ayra is already in conversation — go straight in.
                live.sendImage(bytes, SHARE_NOTE, kind = "share")
                Toast.makeText(this, "Ayra ko dikha di", Toast.LENGTH_SHORT).show()
            }
            else -> {
                // Stash the photo and open Ayra in talk mode.
                PendingShare.put(bytes)
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .setAction(ACTION_SHARE_TALK)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
        // finish runs on every branch, so this share target never leaves a screen behind.
        finish()
    }

    companion object {
        /**
         * The action MainActivity is started with when no session is live to receive the image.
         */
        const val ACTION_SHARE_TALK = "com.dravinix.ayra.SHARE_TALK"
    }
}

/*
 * Sharing helpers: an image MIME constant, the prompt sent with shared photos, and shrinkJpeg,
 * which downsamples, rescales and JPEG-encodes an image.
 */
const val IMAGE_ANY = "image/*"

// Note shown to Ayra with a shared photo — so she treats it as something the
// user deliberately showed her, and looks closely before reacting.
const val SHARE_NOTE = "(User ne apni tasveer bheji hai — shayad abhi bahar hain ya koi lamha dikhana chahte hain. Pehle dhyan se dekh kar asal cheezein batao jo sach mein dikh rahi hain, phir dil se react karo, jaise apna koi tasveer dikhaye.)"

// Read the shared image and shrink it to a small JPEG (longest side at most
// 1280 px); returns null if it can't be read.
fun shrinkJpeg(ctx: Context, u: Uri): ByteArray? {
    return try {
        // The first pass reads only the dimensions and allocates no pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // The width stays non-positive if the stream could not be opened or decoded, so null is
        // returned.
        if (opts.outWidth <= 0) return null
        var s = 1
        // Doubles s while halving still leaves at least 1024 px. For 4000×3000, s becomes 2 (2000
        // ≥ 1024) and stops at 4000/4 = 1000, so it decodes about 2000×1500.
        while (maxOf(opts.outWidth, opts.outHeight) / (s * 2) >= 1024) s *= 2
        val real = BitmapFactory.Options().apply { inSampleSize = s }
        var bmp = ctx.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, real) } ?: return null
        val max = maxOf(bmp.width, bmp.height)
        if (max > 1280) {
            // Both sides scale by one ratio, so 2000×1500 becomes 1280×960.
            bmp = Bitmap.createScaledBitmap(bmp, bmp.width * 1280 / max, bmp.height * 1280 / max, true)
        }
        ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
    } catch (_: Throwable) { null }
}
