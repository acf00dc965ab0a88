/*
 * Schedules and cancels a single bedtime reminder broadcast to BedtimeReminderReceiver.
 * scheduleNextReminder subtracts the lead time from the suggested bedtime and asks
 * TimeUtils.nextOccurrence for the next allowed day. It then turns that moment into epoch millis
 * in the system zone and sets an exact wakeup alarm carrying the finished title and body.
 * cancelReminder builds an equal PendingIntent to remove it. Both depend on sharing REQUEST_CODE.
 */
package com.garverex.app.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.garverex.app.BedtimeReminderReceiver
import com.garverex.app.domain.model.AppSettings
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

class BedtimeReminderScheduler(context: Context) {
    private val appContext = context.applicationContext
    private val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Reports only whether notifications are enabled for the app; it is not consulted before
     * scheduling.
     */
    fun canPostNotifications(): Boolean {
        return NotificationManagerCompat.from(appContext).areNotificationsEnabled()
    }

    fun scheduleNextReminder(
        settings: AppSettings,
        suggestedBedtime: LocalTime,
        title: String,
        body: String,
        now: LocalDateTime = LocalDateTime.now()
    ): Long {
        // LocalTime arithmetic wraps past midnight, e.g. bedtime 00:10 with a 30 minute lead gives
        // 23:40.
        val reminderTime = suggestedBedtime.minusMinutes(settings.bedtimeReminderLeadMinutes.toLong())
        // The local trigger time is resolved in the system default zone at the moment of
        // scheduling; a time that falls in a daylight-saving gap is moved later, as atZone does.
        val triggerAt = TimeUtils.nextOccurrence(now, reminderTime, settings.bedtimeReminderRepeatDays)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
        // One request code means at most one pending bedtime reminder; FLAG_UPDATE_CURRENT
        // replaces the earlier extras.
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            REQUEST_CODE,
            BedtimeReminderReceiver.createIntent(
                context = appContext,
                title = title,
                body = body,
                suggestedBedtime = suggestedBedtime.toString()
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // RTC_WAKEUP counts in wall-clock time and wakes the device, and this call can also fire
        // while the device is idle.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            pendingIntent
        )
        // Returns the exact epoch millis that was set, so the caller knows when the reminder will
        // fire.
        return triggerAt
    }

    fun cancelReminder() {
        // PendingIntent matching ignores extras, so the placeholder values find the pending alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            REQUEST_CODE,
            BedtimeReminderReceiver.createIntent(
                context = appContext,
                title = "",
                body = "",
                suggestedBedtime = LocalTime.of(22, 0).toString()
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Cancels both the alarm and the PendingIntent itself, so the next schedule creates a
        // fresh one.
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    private companion object {
        /**
         * This must stay equal in scheduleNextReminder and cancelReminder, and apart from the
         * other PendingIntent request codes the app uses.
         */
        const val REQUEST_CODE = 4117
    }
}
