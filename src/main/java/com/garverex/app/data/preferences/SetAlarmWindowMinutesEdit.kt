/*
 * Suspending edit that stores the alarm window minutes in MutablePreferences.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetAlarmWindowMinutesEdit(private val minutes: Int) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Clamped to 10..90, so 5 is stored as 10 and 120 as 90.
        preferences[SettingsDataStore.ALARM_WINDOW_MINUTES] = minutes.coerceIn(10, 90)
    }
}
