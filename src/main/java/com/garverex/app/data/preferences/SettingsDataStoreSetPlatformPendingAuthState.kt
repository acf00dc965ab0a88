/*
 * Stores the pending platform authorization state string, or removes the key when it is null or
 * blank, so no earlier state remains.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPlatformPendingAuthState(state: String?) {
    if (state.isNullOrBlank()) {
        remove(SettingsDataStore.PLATFORM_PENDING_AUTH_STATE)
    } else {
        set(SettingsDataStore.PLATFORM_PENDING_AUTH_STATE, state)
    }
}
