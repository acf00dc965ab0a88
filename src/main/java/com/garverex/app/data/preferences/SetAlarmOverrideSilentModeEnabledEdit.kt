/*
 * Builds a DataStore edit that stores whether the alarm may override silent mode.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAlarmOverrideSilentModeEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsDataStore.ALARM_OVERRIDE_SILENT_MODE_ENABLED] = enabled
}
