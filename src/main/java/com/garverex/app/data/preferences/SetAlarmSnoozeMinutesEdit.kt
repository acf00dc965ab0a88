/*
 * Builds an edit that saves the snooze length clamped to 5 to 30 minutes, so 2 is stored as 5 and
 * 45 as 30.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAlarmSnoozeMinutesEdit(minutes: Int): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsDataStore.ALARM_SNOOZE_MINUTES] = minutes.coerceIn(5, 30)
}
