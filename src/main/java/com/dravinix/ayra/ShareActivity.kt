/*
 * Shrinks one image shared from another app and closes at once without showing UI. If
 * AyraService.live holds a running session, it gets the image with SHARE_NOTE right away.
 * Otherwise the image goes to PendingShare and MainActivity is started with ACTION_SHARE_TALK.
 */
package com.dravinix.ayra

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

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
