/*
 * Saves the platform client secret after trimming surrounding whitespace, storing it even when it
 * trims to empty.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPlatformClientSecret(clientSecret: String) {
    set(SettingsDataStore.PLATFORM_CLIENT_SECRET, clientSecret.trim())
}
