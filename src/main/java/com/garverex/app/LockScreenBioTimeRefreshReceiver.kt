/*
 * Handles a broadcast by reading the saved settings once on a background thread, then either
 * showing or updating the lock screen BioTime notification or cancelling it and its refresh.
 */
package com.garverex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.garverex.app.data.preferences.SettingsDataStore
import com.garverex.app.util.LockScreenBioTimeNotifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class LockScreenBioTimeRefreshReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns; finally must call finish on
        // every path.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val appContext = context.applicationContext
                // first() reads the current settings value once and then stops collecting.
                val settings = SettingsDataStore(appContext).settingsFlow.first()
                val notifier = LockScreenBioTimeNotifier(appContext)
                if (settings.lockScreenBioTimeEnabled) {
                    notifier.showOrUpdate(settings)
                } else {
                    notifier.cancelNotification()
                    notifier.cancelRefresh()
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        private const val ACTION_REFRESH = "com.garverex.app.action.REFRESH_LOCK_SCREEN_BIOTIME"

        /**
         * ACTION_REFRESH is private, so callers get this explicit intent here; onReceive never
         * checks the action.
         */
        fun createIntent(context: Context): Intent =
            Intent(context, LockScreenBioTimeRefreshReceiver::class.java).apply {
                action = ACTION_REFRESH
            }
    }
}
