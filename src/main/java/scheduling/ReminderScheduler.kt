package scheduling

import com.application.ReminderAlarmReceiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Sets the alarms that bring a reminder back to [ReminderAlarmReceiver]. */
class ReminderScheduler(val context: Context, val requestCodeBase: Int) {
    /**
     * Example: base 1000 and id 7 give request code 1007. Two schedulers whose bases overlap would
     * replace each other's alarms.
     */
    fun schedule(id: Int, atMillis: Long, type: String, title: String, body: String, intervalHours: Int?) {
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            putExtra("reminder_id", id)
            putExtra("reminder_type", type)
            putExtra("title", title)
            putExtra("body", body)
            // A null interval leaves the extra out entirely rather than storing zero, so the
            // receiver sees it as absent.
            if (intervalHours != null) putExtra("interval_hours", intervalHours)
        }
        // One request code per id, so scheduling the same id again replaces its earlier alarm.
        val pending = PendingIntent.getBroadcast(
            context,
            requestCodeBase + id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // An inexact alarm needs no permission beyond what the manifest declares.
        am.set(AlarmManager.RTC_WAKEUP, atMillis, pending)
    }
}
