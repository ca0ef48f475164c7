/*
 * Sharing helpers: an image MIME constant, the prompt sent with shared photos, and shrinkJpeg,
 * which downsamples, rescales and JPEG-encodes an image.
 */
@file:JvmName("ShareActivityKt")

package com.dravinix.ayra

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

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
