/*
 * Suspending edit that stores the tone's enum constant name as a string under the bedtime reminder
 * tone key, so reading it back means matching the name.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.garverex.app.domain.model.BedtimeReminderTone

internal class SetBedtimeReminderToneEdit(private val tone: BedtimeReminderTone) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsDataStore.BEDTIME_REMINDER_TONE] = tone.name
    }
}
