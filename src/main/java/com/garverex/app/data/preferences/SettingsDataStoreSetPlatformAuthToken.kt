/*
 * Updates the platform access token, its epoch-millisecond expiry and its scope in one preferences
 * edit, handling each field independently.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPlatformAuthToken(
    token: String?,
    expiresAtEpochMillis: Long?,
    scope: String?
) {
    // A null or blank token or scope removes its key, so a whitespace-only value is never stored.
    if (token.isNullOrBlank()) {
        remove(SettingsDataStore.PLATFORM_ACCESS_TOKEN)
    } else {
        set(SettingsDataStore.PLATFORM_ACCESS_TOKEN, token)
    }
    // Only null clears the expiry; a zero or negative value is stored as given.
    if (expiresAtEpochMillis == null) {
        remove(SettingsDataStore.PLATFORM_TOKEN_EXPIRES_AT)
    } else {
        set(SettingsDataStore.PLATFORM_TOKEN_EXPIRES_AT, expiresAtEpochMillis)
    }
    if (scope.isNullOrBlank()) {
        remove(SettingsDataStore.PLATFORM_TOKEN_SCOPE)
    } else {
        set(SettingsDataStore.PLATFORM_TOKEN_SCOPE, scope)
    }
}
