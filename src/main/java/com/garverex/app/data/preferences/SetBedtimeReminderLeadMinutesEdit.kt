/*
 * Suspending edit that stores the bedtime reminder lead minutes.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetBedtimeReminderLeadMinutesEdit(private val minutes: Int) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Clamped to 5..90, so 2 is stored as 5 and 100 as 90.
        preferences[SettingsDataStore.BEDTIME_REMINDER_LEAD_MINUTES] = minutes.coerceIn(5, 90)
    }
}
