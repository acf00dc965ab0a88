/*
 * Turns an alarm-delivered intent into a reminder notification and then arranges the reminder
 * after it. createIntent packs the reminder type, title, body, target time and lead minutes into
 * extras, and onReceive reads them back under the same keys. The notification is posted right away
 * on the main thread. The rest of the work runs on an IO coroutine under goAsync: it reads the
 * settings, then either clears the stored schedule for this type or asks
 * RhythmGuidanceReminderScheduler for the next trigger time and saves it. FOCUS and REST each keep
 * their own notification id, request code and stored schedule, so one type never overwrites the
 * other.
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
import com.garverex.app.data.preferences.SettingsDataStore
import com.garverex.app.domain.model.RhythmGuidanceType
import com.garverex.app.util.RhythmGuidanceReminderScheduler
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class RhythmGuidanceReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing or unknown type name ends the broadcast with no notification and no schedule
        // change, because valueOf throws for unknown names and runCatching turns that into null.
        val type = intent.getStringExtra(EXTRA_TYPE)
            ?.let { runCatching { RhythmGuidanceType.valueOf(it) }.getOrNull() }
            ?: return

        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val body = intent.getStringExtra(EXTRA_BODY).orEmpty()
        // A missing or unparseable time becomes null; for example "09:30" parses but "9:30" does
        // not. The notification is still shown, but the schedule for this type is then cleared
        // instead of renewed.
        val targetTime = intent.getStringExtra(EXTRA_TARGET_TIME)
            ?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
        // Falls back to 0 when the extra is absent.
        val leadMinutes = intent.getIntExtra(EXTRA_LEAD_MINUTES, 0)

        showNotification(context, type, title, body)

        // Reschedule the next reminder, or clear the stored schedule when reminders are off.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val appContext = context.applicationContext
                val dataStore = SettingsDataStore(appContext)
                val settings = dataStore.settingsFlow.first()
                // No new alarm is requested on this branch. The type's stored trigger time and
                // target time are set to null.
                if (!settings.rhythmGuidanceRemindersEnabled || targetTime == null) {
                    clearSchedule(dataStore, type)
                    return@launch
                }

                val nextTriggerAt = RhythmGuidanceReminderScheduler(context.applicationContext)
                    .scheduleNextReminder(
                        type = type,
                        targetTime = targetTime,
                        leadMinutes = leadMinutes,
                        title = title,
                        body = body
                    )

                // Saves the scheduler's returned trigger time together with the target time as its
                // ISO string, so the stored settings describe the next firing.
                when (type) {
                    RhythmGuidanceType.FOCUS -> dataStore.setRhythmGuidanceFocusSchedule(
                        epochMillis = nextTriggerAt,
                        targetTime = targetTime.toString()
                    )

                    RhythmGuidanceType.REST -> dataStore.setRhythmGuidanceRestSchedule(
                        epochMillis = nextTriggerAt,
                        targetTime = targetTime.toString()
                    )
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    private fun showNotification(
        context: Context,
        type: RhythmGuidanceType,
        title: String,
        body: String
    ) {
        createChannelIfNeeded(context)

        // The per-type request code keeps the FOCUS and REST pending intents apart.
        // FLAG_UPDATE_CURRENT refreshes an existing intent that has the same code.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId(type),
            MainActivity.createLauncherIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_garverex)
            .setContentTitle(title.ifBlank { context.defaultTitle(type) })
            .setContentText(body.ifBlank { "GarveRex has a gentle rhythm suggestion for you." })
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.ifBlank {
                "GarveRex has a gentle rhythm suggestion for you."
            }))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Reusing the per-type id means a new reminder replaces a still-visible one of the same
        // type.
        NotificationManagerCompat.from(context).notify(notificationId(type), notification)
    }

    private fun createChannelIfNeeded(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns early when the channel already exists, so the name, importance and description
        // are applied only on first creation.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Rhythm guidance",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Gentle GarveRex reminders for focus and rest windows."
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Clears both stored fields for the given type only, leaving the other type's schedule
     * untouched.
     */
    private suspend fun clearSchedule(
        settingsDataStore: SettingsDataStore,
        type: RhythmGuidanceType
    ) {
        when (type) {
            RhythmGuidanceType.FOCUS -> settingsDataStore.setRhythmGuidanceFocusSchedule(null, null)
            RhythmGuidanceType.REST -> settingsDataStore.setRhythmGuidanceRestSchedule(null, null)
        }
    }

    private fun notificationId(type: RhythmGuidanceType): Int = when (type) {
        RhythmGuidanceType.FOCUS -> 4181
        RhythmGuidanceType.REST -> 4182
    }

    private fun Context.defaultTitle(type: RhythmGuidanceType): String = when (type) {
        RhythmGuidanceType.FOCUS -> "Gentle focus reminder"
        RhythmGuidanceType.REST -> "Gentle rest reminder"
    }

    companion object {
        private const val CHANNEL_ID = "garverex_rhythm_guidance"
        private const val EXTRA_BODY = "extra_body"
        private const val EXTRA_LEAD_MINUTES = "extra_lead_minutes"
        private const val EXTRA_TARGET_TIME = "extra_target_time"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_TYPE = "extra_type"

        /**
         * Builds the intent that onReceive decodes. targetTime must be text that LocalTime.parse
         * accepts, or the reminder will not be rescheduled after it fires.
         */
        fun createIntent(
            context: Context,
            type: RhythmGuidanceType,
            title: String,
            body: String,
            targetTime: String,
            leadMinutes: Int
        ): Intent {
            return Intent(context, RhythmGuidanceReminderReceiver::class.java).apply {
                action = "com.garverex.app.RHYTHM_GUIDANCE_REMINDER"
                putExtra(EXTRA_TYPE, type.name)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_BODY, body)
                putExtra(EXTRA_TARGET_TIME, targetTime)
                putExtra(EXTRA_LEAD_MINUTES, leadMinutes)
            }
        }
    }
}
