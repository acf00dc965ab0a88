/*
 * Saves the platform sync preference as the enum constant's name string rather than its ordinal.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.garverex.app.domain.model.CrsSyncPreference

internal fun MutablePreferences.applyPlatformSyncPreference(preference: CrsSyncPreference) {
    set(SettingsDataStore.PLATFORM_SYNC_PREFERENCE, preference.name)
}
