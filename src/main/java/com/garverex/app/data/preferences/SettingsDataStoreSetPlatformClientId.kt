/*
 * Saves the platform client ID with surrounding whitespace trimmed, storing it even when it trims
 * to empty.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPlatformClientId(clientId: String) {
    set(SettingsDataStore.PLATFORM_CLIENT_ID, clientId.trim())
}
