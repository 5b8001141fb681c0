/*
 * Runs ReminderAlarmReceiver under Robolectric. deliver sends an explicit broadcast and idles the
 * main looper so the receiver has run. Tests then read posted notifications, channels and started
 * activities through shadows of the shared application and NotificationManager.
 */
package com.application

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Delivers alarm broadcasts to the receiver that the manifest declares, as Android does. */
@RunWith(RobolectricTestRunner::class)
class ReminderAlarmReceiverTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun deliver(intent: Intent) {
        // setClass makes the intent explicit, so it reaches the receiver with no action set.
        app.sendBroadcast(intent.setClass(app, ReminderAlarmReceiver::class.java))
        // Broadcasts are dispatched on the main looper; without idling, nothing is posted before
        // the assertions run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun remindersArePostedOnOneChannelAndOpenTheApp() {
        assertEquals("com.application", app.packageName)
        deliver(Intent().putExtra("reminder_id", 42).putExtra("reminder_type", "pill")
            .putExtra("title", "Take pill").putExtra("body", "after lunch"))
        // This reminder has no reminder_type, yet the test expects one channel in all, so the
        // channel does not vary with type.
        deliver(Intent().putExtra("reminder_id", 43).putExtra("title", "Walk").putExtra("body", "outside"))

        val channels = shadowOf(nm).notificationChannels
        assertEquals(1, channels.size)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("reminders").importance)
        val pill = shadowOf(nm).getNotification(42)
        assertEquals("reminders", pill.channelId)
        assertEquals("Take pill", pill.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("after lunch", pill.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Masking checks only the auto-cancel bit, whatever other flags are set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, pill.flags and Notification.FLAG_AUTO_CANCEL)
        // Ids 42 and 43 differ, so neither notification replaces the other.
        assertEquals(2, shadowOf(nm).size())

        // Sending the content intent records the activity start rather than launching it;
        // nextStartedActivity returns that record.
        pill.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(true, opened.getBooleanExtra("opened_from_reminder", false))
        assertEquals("pill", opened.getStringExtra("reminder_type"))
        assertEquals(42, opened.getIntExtra("reminder_id", 0))
    }

    @Test
    fun aReminderWithNoExtrasIsPostedUnderMinusOne() {
        // With no extras, the test expects id -1 and the title Reminder.
        deliver(Intent())
        val n = shadowOf(nm).getNotification(-1)
        assertEquals("Reminder", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
