/*
 * Handles a bedtime-reminder broadcast by showing a notification right away from the title and
 * body carried in the intent. It then re-arms the next reminder in a background coroutine that
 * reads the saved settings. goAsync keeps the receiver alive until that coroutine ends. The
 * coroutine writes the next trigger epoch and the bedtime back to SettingsDataStore, or clears the
 * epoch when reminders are off or the bedtime extra is missing. createIntent builds the intent
 * whose extras onReceive reads, so both rely on the same keys.
 */
package com.garverex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.time.LocalTime

import com.garverex.app.data.preferences.SettingsDataStore
import com.garverex.app.util.BedtimeReminderCopy
import com.garverex.app.util.BedtimeReminderScheduler
import com.garverex.app.util.TimeUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class BedtimeReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val body = intent.getStringExtra(EXTRA_BODY).orEmpty()
        // A missing or malformed bedtime extra becomes null instead of throwing.
        val suggestedBedtime = intent.getStringExtra(EXTRA_SUGGESTED_BEDTIME)
            ?.let { value -> runCatching { LocalTime.parse(value) }.getOrNull() }

        // The notification is posted before settings are read, so it shows even if reminders have
        // since been turned off.
        showNotification(
            context = context,
            title = title,
            body = body
        )

        // goAsync lets work continue after onReceive returns. The finally block calls finish on
        // every path, including the early returns.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val appContext = context.applicationContext
                val dataStore = SettingsDataStore(appContext)
                val settings = dataStore.settingsFlow.first()
                // With reminders disabled, the stored epoch is cleared and nothing further is
                // scheduled.
                if (!settings.bedtimeReminderEnabled) {
                    dataStore.setBedtimeReminderScheduledEpoch(null)
                    return@launch
                }

                // Without a readable bedtime there is nothing to schedule from, so the stored
                // epoch is cleared as in the disabled case.
                val bedtime = suggestedBedtime ?: run {
                    dataStore.setBedtimeReminderScheduledEpoch(null)
                    return@launch
                }

                val scheduler = BedtimeReminderScheduler(appContext)
                // For example, a bedtime of 22:45 with 30 lead minutes gives 22:15. LocalTime
                // wraps past midnight, so 00:10 minus 30 minutes gives 23:40.
                val leadTime = bedtime.minusMinutes(settings.bedtimeReminderLeadMinutes.toLong())
                val leadTimeLabel = TimeUtils.formatTime(
                    time = leadTime,
                    use24Hour = settings.use24HourTime
                )
                val suggestedTimeLabel = TimeUtils.formatTime(
                    time = bedtime,
                    use24Hour = settings.use24HourTime
                )
                // This text belongs to the next reminder and is handed to the scheduler; the
                // notification already shown used the text from this intent.
                val copy = BedtimeReminderCopy.build(
                    language = settings.language,
                    tone = settings.bedtimeReminderTone,
                    reminderTimeText = leadTimeLabel,
                    bedtimeText = suggestedTimeLabel
                )
                val nextTriggerAtEpochMs = scheduler.scheduleNextReminder(
                    settings = settings,
                    suggestedBedtime = bedtime,
                    title = copy.title,
                    body = copy.body
                )
                // bedtime.toString() yields the ISO form that LocalTime.parse reads back, such as
                // "22:45".
                dataStore.setBedtimeReminderSuggestedTime(bedtime.toString())
                // Stores the value returned by scheduleNextReminder, so the saved epoch matches
                // what the scheduler reported.
                dataStore.setBedtimeReminderScheduledEpoch(nextTriggerAtEpochMs)
            } finally {
                pendingResult.finish()
            }
        }
    }

    private fun showNotification(
        context: Context,
        title: String,
        body: String
    ) {
        createChannelIfNeeded(context)

        val openAppIntent = MainActivity.createLauncherIntent(context) {
            action = ACTION_OPEN_FROM_BEDTIME_REMINDER
        }

        // Because the request code is fixed, FLAG_UPDATE_CURRENT reuses one PendingIntent and
        // refreshes its contents on each reminder.
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            OPEN_APP_REQUEST_CODE,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A blank title or body falls back to default English text, and the same fallback body
        // fills the expanded style.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_garverex)
            .setContentTitle(title.ifBlank { "Bedtime reminder" })
            .setContentText(body.ifBlank { "A calmer evening wind-down may help tonight." })
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    body.ifBlank { "A calmer evening wind-down may help tonight." }
                )
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(contentPendingIntent)
            .build()

        // A fixed notification id means a new reminder replaces any earlier one still on screen.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    private fun createChannelIfNeeded(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The method returns early when the channel exists, so its name and description are set
        // only on first creation.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) {
            return
        }

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Bedtime guidance",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Gentle GarveRex reminders for a calmer wind-down."
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_BODY = "extra_body"
        private const val EXTRA_SUGGESTED_BEDTIME = "extra_suggested_bedtime"
        private const val NOTIFICATION_ID = 4115
        private const val OPEN_APP_REQUEST_CODE = 4116
        private const val CHANNEL_ID = "garverex_bedtime_guidance"
        private const val ACTION_OPEN_FROM_BEDTIME_REMINDER =
            "com.garverex.app.action.OPEN_FROM_BEDTIME_REMINDER"

        /**
         * onReceive parses suggestedBedtime with LocalTime.parse. Text it cannot parse is treated
         * as absent, which clears the stored schedule instead of re-arming it.
         */
        fun createIntent(
            context: Context,
            title: String,
            body: String,
            suggestedBedtime: String
        ): Intent {
            return Intent(context, BedtimeReminderReceiver::class.java).apply {
                action = "com.garverex.app.BEDTIME_REMINDER"
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_BODY, body)
                putExtra(EXTRA_SUGGESTED_BEDTIME, suggestedBedtime)
            }
        }
    }
}
