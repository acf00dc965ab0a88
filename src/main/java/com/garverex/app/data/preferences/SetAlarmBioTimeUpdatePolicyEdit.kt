/*
 * Builds an edit that stores the bio-time update policy by its enum constant name, so renaming a
 * constant leaves older stored values unmatched.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.garverex.app.domain.model.AlarmBioTimeUpdatePolicy

internal fun setAlarmBioTimeUpdatePolicyEdit(policy: AlarmBioTimeUpdatePolicy): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsDataStore.ALARM_BIO_TIME_UPDATE_POLICY] = policy.name
}
