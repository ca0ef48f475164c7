/*
 * Keeps reminders and notes as JSON arrays in one private preferences file, under the keys
 * "reminders" and "notes". Each write replaces the whole array. add stores a reminder and arms an
 * AlarmManager broadcast to ReminderReceiver. notify posts the notification when that broadcast is
 * handled. A reminder's int id links its stored entry, its PendingIntent request code and its
 * notification id. Reads go through list and notes, which fall back to empty arrays.
 */
package com.dravinix.ayra

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════════════════
// YAAD-DIHANI & NOTES
// Reminders are scheduled with AlarmManager. Notes live alongside reminders
// in the same SharedPreferences file, under their own key.
// ═══════════════════════════════════════════════════════════════════════════

object Reminders {
    /**
     * Channel id used by notify, which creates the channel on first use.
     */
    private const val CH = "ayra_reminders"

    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences("ayra_notes", Context.MODE_PRIVATE)

    /** Store and arm a reminder; returns a human-readable confirmation. */
    fun add(c: Context, at: Long, text: String): String {
        // Current time in ms wrapped into Int range; it becomes the request code that cancel later
        // uses to find the same alarm.
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        // Built on list(c), so entries more than a minute old are dropped from storage whenever a
        // reminder is added.
        val arr = list(c).put(JSONObject().put("id", id).put("at", at).put("text", text))
        sp(c).edit().putString("reminders", arr.toString()).apply()
        schedule(c, id, at, text)
        return pretty(at)
    }

    // Schedule to fire even in Doze. Exact alarms need a special permission
    // on Android 12+; if it isn't granted we gracefully fall back to a
    // slightly-inexact alarm instead of crashing.
    private fun schedule(c: Context, id: Int, at: Long, text: String) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, and FLAG_IMMUTABLE is required when targeting Android 12+.
        val pi = PendingIntent.getBroadcast(c, id,
            Intent(c, ReminderReceiver::class.java).putExtra("id", id).putExtra("text", text),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        try {
            // canScheduleExactAlarms exists only from API 31, so the version check short-circuits
            // before it is called on older devices.
            if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms())
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            else
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } catch (_: SecurityException) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }

    /** Stored reminders, except those more than a minute in the past. */
    fun list(c: Context): JSONArray {
        // Drop reminders that are more than a minute in the past.
        val now = System.currentTimeMillis()
        // A missing key reads as "[]", and unparsable stored text gives an empty array instead of
        // an exception.
        val arr = try { JSONArray(sp(c).getString("reminders", "[]")) } catch (_: Exception) { JSONArray() }
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Keeps entries due after now minus 60 s: one due 30 000 ms ago stays, one due 90 000
            // ms ago goes. An entry with no "at" reads as 0 and is dropped. Nothing is written
            // back here.
            if (o.optLong("at") > now - 60_000) kept.put(o)
        }
        return kept
    }

    fun describeAll(c: Context): String {
        val arr = list(c)
        if (arr.length() == 0) return "Koi yaad-dihani lagi hui nahi."
        // Stored order is insertion order, so entries are sorted by due time before display.
        val items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.sortedBy { it.optLong("at") }
        return items.joinToString("\n") { "• ${pretty(it.optLong("at"))}: ${it.optString("text")}" }
    }

    /** Remove reminders whose text matches [about]; nothing is removed if it is blank. */
    fun cancel(c: Context, about: String): String {
        val arr = list(c)
        val kept = JSONArray()
        var removed = 0
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Case-insensitive substring match, so "milk" matches "Buy Milk".
            if (about.isNotBlank() && o.optString("text").contains(about, true)) {
                removed++
                val pi = PendingIntent.getBroadcast(c, o.optInt("id"),
                    Intent(c, ReminderReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                am.cancel(pi)
            } else kept.put(o)
        }
        // Written even when nothing matched, which also prunes the stale entries that list
        // filtered out.
        sp(c).edit().putString("reminders", kept.toString()).apply()
        return if (removed == 0) "Is baat ki koi yaad-dihani nahi mili." else "$removed yaad-dihani hata di."
    }

    fun pretty(at: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = at }
        val today = Calendar.getInstance()
        val sameDay = cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
        val time = SimpleDateFormat("h:mm a", Locale.ENGLISH).format(cal.time)
        return if (sameDay) "Aaj, $time"
        else {
            // Uses the default time zone: if the reminder falls on the day after today, across a
            // year end too, "Kal" is shown; further dates get weekday, date and time.
            today.add(Calendar.DAY_OF_YEAR, 1)
            val tomorrow = (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
            if (tomorrow) "Kal, $time" else SimpleDateFormat("EEE d MMM, h:mm a", Locale.ENGLISH).format(cal.time)
        }
    }

    fun notify(c: Context, id: Int, text: String) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Guarded so the channel is created only once; after that, the system keeps its
        // importance.
        if (nm.getNotificationChannel(CH) == null) nm.createNotificationChannel(NotificationChannel(CH, "Yaad-dihani", NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(c, id, Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(c, CH).setSmallIcon(R.drawable.ic_ayra).setContentTitle("⏰ Yaad-dihani").setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text)).setAutoCancel(true).setContentIntent(open).build()
        // Without notification permission, notify can throw SecurityException; it is swallowed and
        // nothing is shown.
        try { nm.notify(id, n) } catch (_: SecurityException) {}
    }

    // ─── Notes ─────────────────────────────────────────────────────────────
    fun addNote(c: Context, text: String): String {
        // Text is trimmed and stamped with the current time; notes have no expiry.
        val arr = notes(c).put(JSONObject().put("at", System.currentTimeMillis()).put("text", text.trim()))
        sp(c).edit().putString("notes", arr.toString()).apply()
        return "Note likh liya."
    }
    /**
     * Same fallback as list: missing or corrupt JSON gives an empty array.
     */
    fun notes(c: Context): JSONArray = try { JSONArray(sp(c).getString("notes", "[]")) } catch (_: Exception) { JSONArray() }

    fun describeNotes(c: Context, filter: String): String {
        val arr = notes(c)
        val items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { filter.isBlank() || it.optString("text").contains(filter, true) }
            .takeLast(30)
        if (items.isEmpty()) return if (filter.isBlank()) "Koi note nahi." else "'$filter' wala koi note nahi."
        val df = SimpleDateFormat("d MMM", Locale.ENGLISH)
        return items.joinToString("\n") { "• (${df.format(it.optLong("at"))}) ${it.optString("text")}" }
    }

    fun deleteNotes(c: Context, about: String): String {
        val arr = notes(c)
        val kept = JSONArray()
        var removed = 0
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Same case-insensitive rule as cancel: a blank query removes nothing.
            if (about.isNotBlank() && o.optString("text").contains(about, true)) removed++ else kept.put(o)
        }
        sp(c).edit().putString("notes", kept.toString()).apply()
        return if (removed == 0) "Aisa koi note nahi mila." else "$removed note mita diye."
    }
}
