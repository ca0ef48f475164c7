/*
 * Installs a process-wide uncaught-exception handler at startup that writes a short crash report
 * into app-private storage, then passes the crash on to the handler that was installed before it,
 * and finally calls Care.schedule.
 */
package com.dravinix.ayra

import android.app.Application
import android.content.Context

/** Records the last uncaught crash (header line plus stack trace) to a
 *  file before handing it on to the previous handler. */
class AyraApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Captured before replacing it, so the chain still reaches the earlier handler, normally
        // the platform default.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                val text = buildString {
                    append("Ayra 1.12 (user) • Android ${android.os.Build.VERSION.RELEASE} • ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
                    append(" • thread ${t.name} • ${java.text.SimpleDateFormat("d MMM HH:mm:ss", java.util.Locale.ENGLISH).format(java.util.Date())}")
                    append("\n\n")
                    // The trace is capped at 6000 characters, and writeText overwrites the file,
                    // so only the newest crash is kept.
                    append(sw.toString().take(6000))
                }
                crashFile(this).writeText(text)
            } catch (_: Throwable) {}
            // Runs even when the report fails, because every error above is swallowed.
            prev?.uncaughtException(t, e)
        }
        Care.schedule(this)
    }

    companion object {
        fun crashFile(c: Context) = java.io.File(c.filesDir, "last_crash.txt")
    }
}
