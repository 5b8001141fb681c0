/*
 * Checks the alarm ReminderAlarmReceiver sets after posting. deliver sends an explicit broadcast
 * with fixed water extras and an optional interval. nextAlarmIsAt reads ShadowAlarmManager's next
 * alarm and checks its type and trigger time. Tests then inspect the intent saved in that alarm's
 * PendingIntent to see what the next firing carries.
 */
package com.application

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The receiver's rescheduling through scheduling.ReminderScheduler and the alarms it sets. */
@RunWith(RobolectricTestRunner::class)
class ReminderRescheduleTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private val hour = 60L * 60L * 1000L

    private fun deliver(id: Int, intervalHours: Int? = null) {
        val intent = Intent(app, ReminderAlarmReceiver::class.java).putExtra("reminder_id", id)
            .putExtra("reminder_type", "water").putExtra("title", "Drink").putExtra("body", "a glass")
        if (intervalHours != null) intent.putExtra("interval_hours", intervalHours)
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Checks that the next alarm is set [after] ms past a time between [since] and now. */
    private fun nextAlarmIsAt(after: Long, since: Long): ShadowAlarmManager.ScheduledAlarm {
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        // The receiver reads the clock somewhere between since and now, so the trigger must fall
        // in that window shifted by after; with two hours after a start time T, the range begins
        // at T + 7,200,000.
        assertTrue(alarm.getTriggerAtMs() in since + after..System.currentTimeMillis() + after)
        return alarm
    }

    @Test
    fun anIntervalReminderComesBackAfterItsHours() {
        val delivered = System.currentTimeMillis()
        deliver(7, 2)
        val alarm = nextAlarmIsAt(2 * hour, delivered)
        val sent = shadowOf(alarm.operation).savedIntent
        assertEquals(7, sent.getIntExtra("reminder_id", 0))
        assertEquals("water", sent.getStringExtra("reminder_type"))
        assertEquals("Drink", sent.getStringExtra("title"))
        assertEquals("a glass", sent.getStringExtra("body"))
        assertEquals(2, sent.getIntExtra("interval_hours", 0))

        // Clearing first means the check on id 7 below proves that firing the alarm posted the
        // notification again.
        nm.cancelAll()
        val fired = System.currentTimeMillis()
        // Sending the operation stands in for the alarm firing; idling runs the receiver.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Drink", shadowOf(nm).getNotification(7).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Still one alarm: rescheduling id 7 reuses its request code, so the new alarm replaces
        // the fired one instead of adding a second.
        assertEquals(1, alarms.scheduledAlarms.size)
        nextAlarmIsAt(2 * hour, fired)
    }

    @Test
    fun aWeeklyReminderComesBackAWeekOnWithNoInterval() {
        val delivered = System.currentTimeMillis()
        deliver(103)
        // With no interval, id 103 is expected to come back a week on: 7 × 24 × 3,600,000 =
        // 604,800,000 ms.
        val alarm = nextAlarmIsAt(7 * 24 * hour, delivered)
        val sent = shadowOf(alarm.operation).savedIntent
        assertEquals(103, sent.getIntExtra("reminder_id", 0))
        // ReminderScheduler puts interval_hours only when it is non-null, so the next firing
        // carries none either.
        assertFalse(sent.hasExtra("interval_hours"))
    }

    @Test
    fun aZeroIntervalOutsideTheWeekGetsNoAlarm() {
        // Id 150 with a zero interval is expected to leave no alarm scheduled.
        deliver(150, 0)
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
