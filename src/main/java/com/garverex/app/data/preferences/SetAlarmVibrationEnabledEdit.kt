/*
 * Suspending edit that writes the given flag to the alarm vibration key of a MutablePreferences
 * instance.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetAlarmVibrationEnabledEdit(private val enabled: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsDataStore.ALARM_VIBRATION_ENABLED] = enabled
    }
}
