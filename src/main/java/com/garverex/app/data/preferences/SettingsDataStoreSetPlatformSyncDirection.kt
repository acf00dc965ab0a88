/*
 * Saves the chosen platform sync direction into a preferences edit as its enum constant name.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.garverex.app.domain.model.CrsSyncDirection

internal fun MutablePreferences.applyPlatformSyncDirection(direction: CrsSyncDirection) {
    set(SettingsDataStore.PLATFORM_SYNC_DIRECTION, direction.name)
}
