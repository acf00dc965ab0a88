/*
 * Suspending edit that writes the given flag to the bedtime reminder enabled key of
 * MutablePreferences.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetBedtimeReminderEnabledEdit(private val enabled: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsDataStore.BEDTIME_REMINDER_ENABLED] = enabled
    }
}
