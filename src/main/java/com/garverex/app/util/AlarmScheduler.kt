package com.garverex.app.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.garverex.app.AlarmAlertActivity
import com.garverex.app.MainActivity
import com.garverex.app.domain.model.AlarmScheduleEstimate
import com.garverex.app.domain.model.AppSettings

/**
 * Holds the application context, so an activity passed in is not retained.
 */
class AlarmScheduler(context: Context) {
    private val appContext = context.applicationContext
    private val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Below API 31 exact alarms need no special access.
     */
    fun canScheduleExactAlarms(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
    }

    fun openExactAlarmSettings() {
        // The settings action exists only from API 31. Below that, this returns without doing
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // The package URI opens this app's own entry. NEW_TASK is required because the start comes
        // from the application context.
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            .setData(Uri.parse("package:${appContext.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(intent)
    }

    /**
     * Sets one alarm clock at the estimate's trigger time; the ringing screen reads the sound,
     * vibration and snooze settings itself when it opens. One request code means a new alarm
     * replaces the pending one.
     */
    fun scheduleNextAlarm(
        estimate: AlarmScheduleEstimate,
        settings: AppSettings,
        bioTimeOffsetMinutesAtSchedule: Int
    ) {
        val triggerAt = estimate.triggerEpochMillis
        val alarmIntent = alarmPendingIntent(
            AlarmAlertActivity.createIntent(appContext, bioTimeOffsetMinutesAtSchedule)
        )
        // The show intent opens the app when the user taps the system's next-alarm indicator.
        val showIntent = PendingIntent.getActivity(
            appContext,
            SHOW_REQUEST_CODE,
            MainActivity.createLauncherIntent(appContext),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // setAlarmClock fires at the exact time, even in Doze, and the system shows the alarm as
        // the upcoming one.
        alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, showIntent), alarmIntent)
    }

    fun cancelScheduledAlarm() {
        // PendingIntent matching ignores extras, so the placeholder values find the pending alarm.
        val pendingIntent = alarmPendingIntent(AlarmAlertActivity.createIntent(appContext, 0))
        alarmManager.cancel(pendingIntent)
        // This also cancels the PendingIntent itself, not only the alarm that carries it.
        pendingIntent.cancel()
    }

    private fun alarmPendingIntent(intent: Intent): PendingIntent = PendingIntent.getActivity(
        appContext,
        ALARM_REQUEST_CODE,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private companion object {
        // These codes are fixed. Changing one leaves alarms set under the old code out of reach of
        // cancelScheduledAlarm.
        const val ALARM_REQUEST_CODE = 4141
        const val SHOW_REQUEST_CODE = 4142
    }
}
