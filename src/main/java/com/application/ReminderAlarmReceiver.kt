/*
 * Handles a fired reminder alarm by showing a notification and then booking the next occurrence.
 * The intent's extras supply the id, type, title and body, and the id is reused as the
 * pending-intent request code and the notification id. The notification channel is created only if
 * it is missing. The notification is assembled on a platform builder from a default `Notification`
 * template and posted directly or queued through the shared side channel. Afterwards,
 * `ReminderScheduler` reschedules interval reminders after their hour count and weekly-sequence
 * ids seven days later.
 */
package com.application

import helpers.IterationErrors

import scheduling.ReminderScheduler

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import compat.Api20Impl
import compat.Api21Impl
import compat.Api23Impl
import compat.Api24Impl
import compat.Api26Impl
import compat.Api29Impl
import compat.NotifyTask
import compat.SideChannelManager
import compat.NotificationManagerCompat

class ReminderAlarmReceiver : BroadcastReceiver() {
    val tag = "RemScheduler"
    val channelId = "reminders"
    override fun onReceive(context: Context, intent: Intent) {
        // A missing id defaults to -1, so every id-less alarm shares one notification slot and one
        // pending intent.
        val id = intent.getIntExtra("reminder_id", -1)
        val type = intent.getStringExtra("reminder_type") ?: "generic"
        val title = intent.getStringExtra("title") ?: "Reminder"
        val body = intent.getStringExtra("body") ?: ""
        Log.d(tag, "onReceive id=$id type=$type")
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is built only on first use; later alarms find it and leave its settings
        // untouched.
        if (nm.getNotificationChannel(channelId) == null) {
            val ch = NotificationChannel(channelId, "Reminders", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "App reminders"
            ch.enableVibration(true)
            ch.enableLights(true)
            ch.lightColor = Color.GREEN
            nm.createNotificationChannel(ch)
        }
        val open = Intent(context, MainActivity::class.java).apply {
            // A receiver has no activity task, so NEW_TASK is required; CLEAR_TOP reuses an
            // existing MainActivity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("opened_from_reminder", true)
            putExtra("reminder_type", type)
            putExtra("reminder_id", id)
        }
        // Using the id as request code gives each reminder its own pending intent;
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id fires again.
        val pending = PendingIntent.getActivity(
            context,
            id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Assemble the notification field by field on a platform builder
        val actions = ArrayList<Any?>()
        val persons = ArrayList<Any?>()
        val invisibleActions = ArrayList<Any?>()
        // The template only supplies defaults such as time, icon and flags, which are read back
        // into the builder below.
        val template = Notification()
        template.`when` = System.currentTimeMillis()
        template.audioStreamType = Notification.STREAM_DEFAULT
        val people = ArrayList<Any?>()
        template.icon = android.R.drawable.ic_lock_idle_alarm
        // Titles and bodies longer than 5120 characters are cut to their first 5120; a
        // 6000-character title keeps characters 0 through 5119.
        val contentTitle: CharSequence = if (title.length > 5120) title.subSequence(0, 5120) else title
        val contentText: CharSequence = if (body.length > 5120) body.subSequence(0, 5120) else body
        // Auto-cancel is set here and read back in `setAutoCancel`, so tapping the notification
        // dismisses it.
        template.flags = template.flags or Notification.FLAG_AUTO_CANCEL
        val compatExtras = Bundle()
        val builder = Api26Impl.createBuilder(context, channelId)
        builder.setWhen(template.`when`).setSmallIcon(template.icon, template.iconLevel)
            .setContent(template.contentView).setTicker(template.tickerText, null)
            .setVibrate(template.vibrate)
            .setLights(template.ledARGB, template.ledOnMS, template.ledOffMS)
            .setOngoing((template.flags and Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((template.flags and Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .setAutoCancel((template.flags and Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(template.defaults)
            .setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null).setContentIntent(pending)
            .setDeleteIntent(template.deleteIntent)
            .setFullScreenIntent(null, (template.flags and Notification.FLAG_HIGH_PRIORITY) != 0)
            .setNumber(0).setProgress(0, 0, false)
        Api23Impl.setLargeIcon(builder, null)
        // High priority governs heads-up behaviour on releases without channels; with channels,
        // the high channel importance applies instead.
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_HIGH)
        val actionIterator = actions.iterator()
        if (actionIterator.hasNext()) {
            throw IterationErrors.unexpectedElement(actionIterator)
        }
        builder.setShowWhen(true)
        Api20Impl.setLocalOnly(builder, false)
        Api20Impl.setGroup(builder, null)
        Api20Impl.setSortKey(builder, null)
        Api20Impl.setGroupSummary(builder, false)
        Api21Impl.setCategory(builder, null)
        Api21Impl.setColor(builder, Notification.COLOR_DEFAULT)
        // Private visibility hides the title and text on a secure lock screen.
        Api21Impl.setVisibility(builder, Notification.VISIBILITY_PRIVATE)
        Api21Impl.setPublicVersion(builder, null)
        Api21Impl.setSound(builder, template.sound, template.audioAttributes)
        if (!people.isEmpty()) {
            for (person in people) {
                Api21Impl.addPerson(builder, person as String)
            }
        }
        val builderExtras: Bundle?
        if (invisibleActions.size > 0) {
            builderExtras = Bundle()
            var carExtender = builderExtras.getBundle("android.car.EXTENSIONS")
            if (carExtender == null) {
                carExtender = Bundle()
            }
            val carExtenderCopy = Bundle(carExtender)
            val actionsBundle = Bundle()
            if (invisibleActions.size > 0) {
                if (invisibleActions[0] == null) {
                    throw NullPointerException()
                }
                throw ClassCastException()
            }
            carExtender.putBundle("invisible_actions", actionsBundle)
            carExtenderCopy.putBundle("invisible_actions", actionsBundle)
            builderExtras.putBundle("android.car.EXTENSIONS", carExtender)
            compatExtras.putBundle("android.car.EXTENSIONS", carExtenderCopy)
        } else {
            builderExtras = null
        }
        builder.setExtras(builderExtras)
        Api24Impl.setRemoteInputHistory(builder, null)
        Api26Impl.setBadgeIconType(builder, Notification.BADGE_ICON_NONE)
        Api26Impl.setSettingsText(builder, null)
        Api26Impl.setShortcutId(builder, null)
        Api26Impl.setTimeoutAfter(builder, 0L)
        Api26Impl.setGroupAlertBehavior(builder, Notification.GROUP_ALERT_ALL)
        // `channelId` is a fixed non-empty string, so per-notification sound, lights and vibration
        // are always cleared, leaving them to the channel configured above.
        if (!TextUtils.isEmpty(channelId)) {
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null)
        }
        val personIterator = persons.iterator()
        if (personIterator.hasNext()) {
            throw IterationErrors.unexpectedElement(personIterator)
        }
        // These builder calls exist only from Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Api29Impl.setAllowSystemGeneratedContextualActions(builder, true)
            Api29Impl.setBubbleMetadata(builder, null)
        }
        val notification = builder.build()

        // Post directly, or through the side channel when the notification asks for it
        val managerCompat = NotificationManagerCompat(context)
        val extras = notification.extras
        // When the extras ask for the side channel, the task goes to a single shared manager
        // created lazily under `sLock`, and any directly posted notification with this id is
        // cancelled. Otherwise the notification is posted with a null tag under the reminder id.
        if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
            val task = NotifyTask(context.packageName, id, notification)
            synchronized(NotificationManagerCompat.sLock) {
                if (NotificationManagerCompat.sSideChannelManager == null) {
                    NotificationManagerCompat.sSideChannelManager = SideChannelManager(context.applicationContext)
                }
                NotificationManagerCompat.sSideChannelManager.mHandler.obtainMessage(SideChannelManager.MSG_QUEUE_TASK, task).sendToTarget()
            }
            managerCompat.mNotificationManager.cancel(null, id)
        } else {
            managerCompat.mNotificationManager.notify(null, id, notification)
        }

        // Auto-reschedule for interval reminders and weekly sequence
        try {
            val sched = ReminderScheduler(context, 17)
            // A missing or non-positive `interval_hours` becomes null, so only positive hour
            // counts take the interval path.
            val interval = intent.getIntExtra("interval_hours", -1).takeIf { it > 0 }
            val now = System.currentTimeMillis()
            if (interval != null) {
                // Multiplying by Long literals keeps the product in Long arithmetic; with 3 hours,
                // the next time is now + 10,800,000 ms.
                val next = now + (interval * 60L * 60L * 1000L)
                sched.schedule(id, next, type, title, body, interval)
                Log.d(tag, "reschedule interval id=$id nextAt=$next h=$interval")
                // Returning here keeps an interval reminder from also being rescheduled weekly.
                return
            }
            // Weekly-sequence heuristic: ids whose remainder modulo 100 lies in 1..7
            val variant = id % 100
            if (variant in 1..7) {
                // Seven days is 604,800,000 ms from now.
                val next = now + 7L * 24L * 60L * 60L * 1000L
                sched.schedule(id, next, type, title, body, null)
                Log.d(tag, "reschedule weekly id=$id nextAt=$next")
            }
        } catch (e: Exception) {
            // Scheduling failures are logged and swallowed; the notification has already been
            // posted by this point.
            Log.e(tag, "auto-reschedule error", e)
        }
    }
}
