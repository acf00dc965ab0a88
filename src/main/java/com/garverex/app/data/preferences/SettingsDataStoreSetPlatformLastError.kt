/*
 * Records the platform's last error message, or removes the key when the message is null or blank.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPlatformLastError(lastError: String?) {
    if (lastError.isNullOrBlank()) {
        remove(SettingsDataStore.PLATFORM_LAST_ERROR)
    } else {
        set(SettingsDataStore.PLATFORM_LAST_ERROR, lastError)
    }
}
