/*
 * Posts and maintains one ongoing, silent status notification showing BioTime data, with its
 * content and lock-screen exposure set by the user's privacy settings. showOrUpdate is the entry
 * point. When the feature is off, it removes the notification and the refresh alarm. Otherwise it
 * makes sure the channel exists, loads a snapshot, and posts the notification under a fixed ID. It
 * then re-arms an inexact repeating alarm that broadcasts to the refresh receiver about every 15
 * minutes. Scheduling and cancelling build the same broadcast PendingIntent from one fixed request
 * code, so they match the same alarm.
 */
package com.garverex.app.util

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.garverex.app.LockScreenBioTimeRefreshReceiver
import com.garverex.app.MainActivity
import com.garverex.app.R
import com.garverex.app.domain.model.AppSettings
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.LockScreenBioTimePrivacy

class LockScreenBioTimeNotifier(context: Context) {

    /**
     * Keeping the application context rather than the passed one stops this object from holding on
     * to an Activity.
     */
    private val appContext = context.applicationContext
    private val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun canPostNotifications(): Boolean {
        return NotificationManagerCompat.from(appContext).areNotificationsEnabled()
    }

    fun scheduleRepeatingRefresh() {
        val pendingIntent = refreshPendingIntent()
        // The first trigger is one full interval away, because fresh content has just been posted.
        // RTC does not wake a sleeping device; a missed alarm is delivered at the next wake.
        val triggerAtMillis = System.currentTimeMillis() + REFRESH_INTERVAL_MILLIS
        alarmManager.setInexactRepeating(
            AlarmManager.RTC,
            triggerAtMillis,
            REFRESH_INTERVAL_MILLIS,
            pendingIntent
        )
    }

    fun cancelRefresh() {
        val pendingIntent = refreshPendingIntent()
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent as well as the alarm invalidates the token, so the next
        // getBroadcast creates a new one.
        pendingIntent.cancel()
    }

    fun cancelNotification() {
        NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID)
    }

    suspend fun showOrUpdate(settings: AppSettings) {
        // Both the notification and the alarm are removed here, so no further refresh broadcasts
        // arrive while the feature is off.
        if (!settings.lockScreenBioTimeEnabled) {
            cancelNotification()
            cancelRefresh()
            return
        }

        createChannelIfNeeded()
        // Loading the snapshot can suspend, which is why this method is a suspend function.
        val snapshot = BioTimeSurfaceSnapshotLoader.load(appContext)
        val notification = buildNotification(snapshot = snapshot, settings = settings)
        NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID, notification)
        // Scheduling again with an equal PendingIntent replaces the existing alarm, so each update
        // pushes the next refresh a full interval past this post.
        scheduleRepeatingRefresh()
    }

    private fun buildNotification(
        snapshot: BioTimeSurfaceSnapshot,
        settings: AppSettings
    ): Notification {
        val title = notificationTitle(snapshot.language, snapshot.bioTime)
        // The collapsed line depends on the privacy mode. SHOW_FULL joins phase, crs and mood with
        // spaced pipes, SHOW_BIO_TIME_ONLY shows only the standard-time label, and HIDE_DETAILS
        // shows the localised hidden-details sentence.
        val summary = when (settings.lockScreenBioTimePrivacy) {
            LockScreenBioTimePrivacy.SHOW_FULL ->
                "${snapshot.phase}  |  ${snapshot.crs}  |  ${snapshot.mood}"

            LockScreenBioTimePrivacy.SHOW_BIO_TIME_ONLY ->
                standardTimeLabel(snapshot.language, snapshot.standardTime)

            LockScreenBioTimePrivacy.HIDE_DETAILS ->
                hiddenDetailsText(snapshot.language)
        }
        val body = when (settings.lockScreenBioTimePrivacy) {
            LockScreenBioTimePrivacy.SHOW_FULL ->
                "${snapshot.insight}\n${snapshot.sleepWindow}\n${snapshot.bedtime}\n${snapshot.updatedAt}"

            LockScreenBioTimePrivacy.SHOW_BIO_TIME_ONLY ->
                "${standardTimeLabel(snapshot.language, snapshot.standardTime)}\n${snapshot.updatedAt}"

            LockScreenBioTimePrivacy.HIDE_DETAILS ->
                hiddenDetailsText(snapshot.language)
        }
        // HIDE_DETAILS is always private. The other two modes are public unless privacyModeEnabled
        // is set; for example, SHOW_BIO_TIME_ONLY with privacy mode on gives VISIBILITY_PRIVATE.
        val visibility = when (settings.lockScreenBioTimePrivacy) {
            LockScreenBioTimePrivacy.SHOW_FULL,
            LockScreenBioTimePrivacy.SHOW_BIO_TIME_ONLY ->
                if (settings.privacyModeEnabled) NotificationCompat.VISIBILITY_PRIVATE
                else NotificationCompat.VISIBILITY_PUBLIC
            LockScreenBioTimePrivacy.HIDE_DETAILS -> NotificationCompat.VISIBILITY_PRIVATE
        }
        val builder = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_garverex)
            .setContentTitle(title)
            .setContentText(summary)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setVisibility(visibility)
            .setContentIntent(openAppPendingIntent())

        // This condition matches exactly the cases where visibility is PRIVATE. The lock screen
        // then shows this redacted variant, with the title and the hidden-details text, instead of
        // the full content.
        if (settings.lockScreenBioTimePrivacy == LockScreenBioTimePrivacy.HIDE_DETAILS ||
            settings.privacyModeEnabled
        ) {
            val publicVersion = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_garverex)
                .setContentTitle(notificationTitle(snapshot.language, snapshot.bioTime))
                .setContentText(hiddenDetailsText(snapshot.language))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setSilent(true)
                .build()
            builder.setPublicVersion(publicVersion)
        }

        return builder.build()
    }

    private fun createChannelIfNeeded() {
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left untouched, so its name and description are not re-sent on
        // every update.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "BioTime on lock screen",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Ongoing GarveRex BioTime information for the lock screen and notification shade."
                lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            }
        )
    }

    private fun openAppPendingIntent(): PendingIntent {
        // The custom action marks launches that come from this notification. FLAG_UPDATE_CURRENT
        // refreshes the stored intent, and FLAG_IMMUTABLE stops other apps from filling it in.
        val intent = MainActivity.createLauncherIntent(appContext) {
            action = ACTION_OPEN_FROM_LOCK_SCREEN
        }
        return PendingIntent.getActivity(
            appContext,
            OPEN_APP_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun refreshPendingIntent(): PendingIntent {
        val intent = LockScreenBioTimeRefreshReceiver.createIntent(appContext)
        return PendingIntent.getBroadcast(
            appContext,
            REFRESH_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Each when covers every LocalisationLanguage entry with no else, so adding a language
     * requires a new branch in all three helpers.
     */
    private fun notificationTitle(language: LocalisationLanguage, bioTime: String): String = when (language) {
        LocalisationLanguage.ENGLISH -> "BioTime now $bioTime"
        LocalisationLanguage.HUNGARIAN -> "BioTime most $bioTime"
        LocalisationLanguage.CZECH -> "BioTime nyní $bioTime"
        LocalisationLanguage.SPANISH -> "BioTime ahora $bioTime"
    }

    private fun standardTimeLabel(language: LocalisationLanguage, standardTime: String): String = when (language) {
        LocalisationLanguage.ENGLISH -> "Standard time $standardTime"
        LocalisationLanguage.HUNGARIAN -> "Standard idő $standardTime"
        LocalisationLanguage.CZECH -> "Běžný čas $standardTime"
        LocalisationLanguage.SPANISH -> "Hora estándar $standardTime"
    }

    private fun hiddenDetailsText(language: LocalisationLanguage): String = when (language) {
        LocalisationLanguage.ENGLISH -> "GarveRex details stay hidden on the lock screen."
        LocalisationLanguage.HUNGARIAN -> "A GarveRex részletei a zárolt képernyőn rejtve maradnak."
        LocalisationLanguage.CZECH -> "Podrobnosti GarveRex jsou skryté na zamčené obrazovce."
        LocalisationLanguage.SPANISH -> "Los detalles de GarveRex quedan ocultos en la pantalla bloqueada."
    }

    companion object {
        private const val CHANNEL_ID = "garverex_lock_screen_biotime"
        /**
         * Changing NOTIFICATION_ID would leave an already posted notification that
         * cancelNotification can no longer reach. Changing REFRESH_REQUEST_CODE would leave an
         * alarm that cancelRefresh can no longer cancel.
         */
        private const val NOTIFICATION_ID = 4126
        private const val REFRESH_REQUEST_CODE = 4127
        private const val OPEN_APP_REQUEST_CODE = 4128
        /**
         * 15 × 60 × 1000 = 900000 ms, which is 15 minutes.
         */
        private const val REFRESH_INTERVAL_MILLIS = 15L * 60L * 1000L
        private const val ACTION_OPEN_FROM_LOCK_SCREEN =
            "com.garverex.app.action.OPEN_FROM_LOCK_SCREEN"
    }
}
