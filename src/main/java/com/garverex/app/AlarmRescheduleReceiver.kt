/*
 * Re-arms the app's scheduled items after the device boots or the app package is replaced, because
 * otherwise none of them would fire again. It reads the settings once from SettingsDataStore on a
 * background coroutine, then handles four things in order: the alarm, the bedtime reminder, the
 * focus and rest rhythm-guidance reminders, and the lock-screen BioTime notification. Each
 * scheduler's resulting trigger time is written back to the data store, or null where nothing was
 * scheduled. goAsync keeps the broadcast alive until that work ends.
 */
package com.garverex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garverex.app.data.preferences.SettingsDataStore
import com.garverex.app.domain.model.RhythmGuidanceType
import com.garverex.app.domain.usecase.CalculateAlarmScheduleUseCase
import com.garverex.app.util.AlarmScheduler
import com.garverex.app.util.BedtimeReminderCopy
import com.garverex.app.util.BedtimeReminderScheduler
import com.garverex.app.util.LockScreenBioTimeNotifier
import com.garverex.app.util.RhythmGuidanceReminderCopy
import com.garverex.app.util.RhythmGuidanceReminderScheduler
import com.garverex.app.util.TimeUtils
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AlarmRescheduleReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no action returns before goAsync, so no pending result is left open.
        val action = intent.action ?: return
        // Any other action is ignored. The check runs before goAsync for the same reason.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }
        // goAsync keeps the broadcast alive after onReceive returns so the IO coroutine can
        // finish. Every exit still passes through the finally block, so finish is
        // always called.
        val pending = goAsync()
        // The scope is created here and is not tied to any lifecycle. The IO dispatcher carries
        // the data store read and the writes below.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val ctx = context.applicationContext
                val dataStore = SettingsDataStore(ctx)
                // first() takes a single snapshot of the settings. Every decision below uses this
                // snapshot, so the data store writes made later in this run are not seen by it.
                val settings = dataStore.settingsFlow.first()

                // Without an enabled alarm that can be scheduled exactly, the alarm is not
                // rescheduled; the reminders and the lock-screen BioTime below still are.
                run alarm@{
                    if (!settings.alarmEnabled) return@alarm
                    val scheduler = AlarmScheduler(ctx)
                    if (!scheduler.canScheduleExactAlarms()) return@alarm

                    // Repeating alarms are recomputed from the stored target time. An unparseable
                    // target time skips the alarm only.
                    val estimate = if (settings.alarmRepeatDays.isNotEmpty()) {
                        val targetTime =
                            runCatching { LocalTime.parse(settings.alarmTargetTime) }.getOrNull()
                                ?: return@alarm
                        CalculateAlarmScheduleUseCase().invoke(
                            now = LocalDateTime.now(),
                            targetTime = targetTime,
                            alarmMode = settings.alarmMode,
                            windowMinutes = settings.alarmBestWindowMinutes,
                            bioTimeOffsetMinutes =
                                settings.alarmLastBioTimeOffsetMinutes,
                            repeatDays = settings.alarmRepeatDays
                        )
                    } else {
                        // A one-off alarm is restored from its stored epoch only while that epoch
                        // is still in the future. A missing or past value yields null, which
                        // clears the stored epoch below.
                        val fire = settings.alarmScheduledEpochMillis
                        if (fire == null || fire <= System.currentTimeMillis()) {
                            null
                        } else {
                            AlarmAlertActivity.buildFixedSchedule(
                                fire,
                                settings.alarmLastBioTimeOffsetMinutes
                            )
                        }
                    }
                    // A null estimate from either branch leads to the clearing write, so a stale
                    // epoch is not kept.
                    if (estimate != null) {
                        scheduler.scheduleNextAlarm(
                            estimate,
                            settings,
                            settings.alarmLastBioTimeOffsetMinutes
                        )
                        // Storing the trigger time lets the one-off branch above find it on the
                        // next boot.
                        dataStore.setAlarmScheduledEpoch(estimate.triggerEpochMillis)
                    } else {
                        dataStore.setAlarmScheduledEpoch(null)
                    }
                }

                val suggested = settings.bedtimeReminderSuggestedTime
                val bedtime =
                    if (!settings.bedtimeReminderEnabled || suggested.isNullOrBlank()) {
                        null
                    } else {
                        // This re-reads the same settings field that was checked as suggested, so
                        // the parsed value matches.
                        runCatching { LocalTime.parse(settings.bedtimeReminderSuggestedTime) }
                            .getOrNull()
                    }
                if (bedtime != null) {
                    val bedtimeScheduler = BedtimeReminderScheduler(ctx)
                    // LocalTime arithmetic wraps at midnight. For example, a 00:15 bedtime with a
                    // 30-minute lead gives a 23:45 reminder.
                    val reminderTime =
                        bedtime.minusMinutes(settings.bedtimeReminderLeadMinutes.toLong())
                    val reminderText = TimeUtils.formatTime(
                        reminderTime,
                        settings.use24HourTime
                    )
                    val bedtimeText = TimeUtils.formatTime(
                        bedtime,
                        settings.use24HourTime
                    )
                    val bedtimeCopy =
                        BedtimeReminderCopy.build(
                            language = settings.language,
                            tone = settings.bedtimeReminderTone,
                            reminderTimeText = reminderText,
                            bedtimeText = bedtimeText
                        )

                    // The returned trigger time is persisted unchanged.
                    val fire = bedtimeScheduler.scheduleNextReminder(
                        settings,
                        suggestedBedtime = bedtime,
                        title = bedtimeCopy.title,
                        body = bedtimeCopy.body
                    )
                    dataStore.setBedtimeReminderScheduledEpoch(fire)
                } else {
                    dataStore.setBedtimeReminderScheduledEpoch(null)
                }

                // Turning the reminders off clears both the focus and the rest schedules,
                // including their stored target times.
                if (!settings.rhythmGuidanceRemindersEnabled) {
                    dataStore.setRhythmGuidanceFocusSchedule(null, null)
                    dataStore.setRhythmGuidanceRestSchedule(null, null)
                } else {
                    val scheduler = RhythmGuidanceReminderScheduler(ctx)
                    val focusTime = settings.rhythmGuidanceFocusTargetTime
                        ?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
                    val restTime = settings.rhythmGuidanceRestTargetTime
                        ?.let { runCatching { LocalTime.parse(it) }.getOrNull() }

                    // A target time that is null or fails to parse drops out of the list. That
                    // type is then not scheduled, and its stored schedule is left as it was.
                    // Example: with a 15-minute lead and a 09:00 focus target, the reminder text
                    // reads 08:45.
                    listOfNotNull(
                        focusTime?.let { RhythmGuidanceType.FOCUS to it },
                        restTime?.let { RhythmGuidanceType.REST to it }
                    ).forEach { (type, targetTime) ->
                        val message = RhythmGuidanceReminderCopy.build(
                            language = settings.language,
                            type = type,
                            reminderTimeText = TimeUtils.formatTime(
                                targetTime.minusMinutes(settings.rhythmGuidanceLeadMinutes.toLong()),
                                settings.use24HourTime
                            ),
                            targetTimeText = TimeUtils.formatTime(targetTime, settings.use24HourTime)
                        )
                        // The scheduler receives the raw lead minutes and the target time. The
                        // formatted text above is only the message copy.
                        val fire = scheduler.scheduleNextReminder(
                            type = type,
                            targetTime = targetTime,
                            leadMinutes = settings.rhythmGuidanceLeadMinutes,
                            title = message.title,
                            body = message.body
                        )
                        // Each type writes to its own stored slot. Any other enum value stores
                        // nothing.
                        when (type) {
                            RhythmGuidanceType.FOCUS ->
                                dataStore.setRhythmGuidanceFocusSchedule(fire, targetTime.toString())
                            RhythmGuidanceType.REST ->
                                dataStore.setRhythmGuidanceRestSchedule(fire, targetTime.toString())
                            else -> Unit
                        }
                    }
                }

                val lockScreenNotifier = LockScreenBioTimeNotifier(ctx)
                // When enabled, the lock-screen notification is shown or refreshed from the same
                // settings snapshot.
                if (settings.lockScreenBioTimeEnabled) {
                    lockScreenNotifier.showOrUpdate(settings)
                } else {
                    // When disabled, both the visible notification and its refresh are cancelled,
                    // so it does not reappear.
                    lockScreenNotifier.cancelNotification()
                    lockScreenNotifier.cancelRefresh()
                }
            } finally {
                // Every path out of the try block, including exceptions from the data store or the
                // schedulers, reaches this finish call.
                pending.finish()
            }
        }
    }
}
