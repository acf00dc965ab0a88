/*
 * Builds an edit that saves the last bio-time offset clamped to plus or minus 720 minutes, so 900
 * is stored as 720.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAlarmLastBioTimeOffsetMinutesEdit(minutes: Int): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsDataStore.ALARM_LAST_BIO_TIME_OFFSET_MINUTES] = minutes.coerceIn(-720, 720)
}
