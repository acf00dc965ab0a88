/*
 * Builds a DataStore edit that stores whether the alarm is enabled.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAlarmEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsDataStore.ALARM_ENABLED] = enabled
}
