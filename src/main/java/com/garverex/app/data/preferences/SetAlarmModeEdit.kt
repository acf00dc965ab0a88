/*
 * Builds an edit that saves the alarm mode as its enum name rather than its ordinal.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.garverex.app.domain.model.AlarmMode

internal fun setAlarmModeEdit(mode: AlarmMode): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsDataStore.ALARM_MODE] = mode.name
}
