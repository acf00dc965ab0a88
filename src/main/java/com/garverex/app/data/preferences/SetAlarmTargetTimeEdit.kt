/*
 * Builds an edit that saves the alarm target time with outer whitespace trimmed, so " 07:30 " is
 * stored as "07:30".
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAlarmTargetTimeEdit(time: String): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsDataStore.ALARM_TARGET_TIME] = time.trim()
}
