/*
 * Schedules and cancels one exact wake-up alarm for each RhythmGuidanceType. The alarm is
 * delivered as a broadcast to RhythmGuidanceReminderReceiver. scheduleNextReminder subtracts the
 * lead from the target time and asks nextReminderDateTime for the next wall-clock occurrence. It
 * converts that time to epoch millis in the system zone and registers a PendingIntent keyed by the
 * type's request code. The key depends only on the type, so scheduling again replaces the earlier
 * alarm for that type, and cancelReminder can find it. scheduledTime turns a returned trigger
 * value back into local time.
 */
package com.garverex.app.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import com.garverex.app.RhythmGuidanceReminderReceiver
import com.garverex.app.domain.model.RhythmGuidanceType
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

class RhythmGuidanceReminderScheduler(context: Context) {
    private val appContext = context.applicationContext
    private val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun scheduleNextReminder(
        type: RhythmGuidanceType,
        targetTime: LocalTime,
        leadMinutes: Int,
        title: String,
        body: String,
        now: LocalDateTime = LocalDateTime.now()
    ): Long {
        // minusMinutes wraps around midnight: a 00:10 target with a 20-minute lead gives 23:50,
        // which is then placed on today or tomorrow by time of day alone.
        val reminderTime = targetTime.minusMinutes(leadMinutes.toLong())
        val triggerAt = nextReminderDateTime(now, reminderTime)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
        // key, so a changed title, body or lead replaces the old values.
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            requestCode(type),
            RhythmGuidanceReminderReceiver.createIntent(
                context = appContext,
                type = type,
                title = title,
                body = body,
                targetTime = targetTime.toString(),
                leadMinutes = leadMinutes
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // RTC_WAKEUP uses wall-clock millis and wakes the device, and the idle-allowing variant
        // still fires while the device is dozing.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            pendingIntent
        )
        return triggerAt
    }

    fun cancelReminder(type: RhythmGuidanceType) {
        // Extras take no part in PendingIntent matching, so the placeholder title, body, time and
        // lead still reach the alarm created for this type.
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            requestCode(type),
            RhythmGuidanceReminderReceiver.createIntent(
                context = appContext,
                type = type,
                title = "",
                body = "",
                targetTime = LocalTime.of(10, 0).toString(),
                leadMinutes = 0
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent as well drops the registered token itself, not only the
        // alarm entry.
        pendingIntent.cancel()
    }

    fun cancelAll() {
        RhythmGuidanceType.entries.forEach(::cancelReminder)
    }

    fun nextReminderDateTime(now: LocalDateTime, reminderTime: LocalTime): LocalDateTime {
        // The one-minute margin pushes near times to tomorrow: at 09:59:30 with reminder 10:00,
        // earliest is 10:00:30, today's 10:00 is not after it, so 10:00 tomorrow is returned.
        val earliest = now.plusMinutes(1)
        val todayAtTime = now.toLocalDate().atTime(reminderTime)
        return if (todayAtTime.isAfter(earliest)) {
            todayAtTime
        } else {
            todayAtTime.plusDays(1)
        }
    }

    fun scheduledTime(epochMillis: Long): LocalDateTime {
        return Instant.ofEpochMilli(epochMillis)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
    }

    private fun requestCode(type: RhythmGuidanceType): Int {
        // Each type gets its own constant code so FOCUS and REST alarms never replace each other;
        // an added type needs its own branch here.
        return when (type) {
            RhythmGuidanceType.FOCUS -> 4121
            RhythmGuidanceType.REST -> 4122
        }
    }
}
