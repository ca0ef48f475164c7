/*
 * Sets a reminder a minute ahead, finds the alarm Reminders.add armed for ReminderReceiver, hands
 * its saved intent to the receiver directly and checks that the notification on the ayra_reminders
 * channel shows the reminder text under the fixed title.
 */
package com.dravinix.ayra

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderReceiverTest {
    @Test fun reminderAlarmPostsNotificationWithItsText() {
        val app = RuntimeEnvironment.getApplication()
        Reminders.add(app, System.currentTimeMillis() + 60_000, "Dawai le lijiye")
        val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // single fails if no alarm, or more than one, targets the receiver; other scheduled alarms
        // are filtered out by class name.
        val armed = am.scheduledAlarms.map { shadowOf(it.operation).savedIntent }.single { it.component?.className == ReminderReceiver::class.java.name }
        // Robolectric manifest ke filter-less receiver tak broadcast nahi pohanchata: system ki jagah khud de do
        ReminderReceiver().onReceive(app, armed)
        val n = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single { it.channelId == "ayra_reminders" }
        assertEquals("⏰ Yaad-dihani" to "Dawai le lijiye",
            n.extras.getString(Notification.EXTRA_TITLE) to n.extras.getString(Notification.EXTRA_TEXT))
    }
}
