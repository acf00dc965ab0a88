/*
 * Builds one DataStore edit block that deletes every stored platform connection value: the access
 * token with its expiry and scope, the pending auth state, the sync, pull and push timestamps, the
 * last error, and the bio-time, anchor and freshness records.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Each key is removed on its own, so the block also works when only some keys exist.
 */
internal val clearPlatformConnectionEdit: suspend (MutablePreferences) -> Unit = { preferences ->
    preferences.remove(SettingsDataStore.PLATFORM_ACCESS_TOKEN)
    preferences.remove(SettingsDataStore.PLATFORM_TOKEN_EXPIRES_AT)
    preferences.remove(SettingsDataStore.PLATFORM_TOKEN_SCOPE)
    preferences.remove(SettingsDataStore.PLATFORM_PENDING_AUTH_STATE)
    preferences.remove(SettingsDataStore.PLATFORM_LAST_SYNC)
    preferences.remove(SettingsDataStore.PLATFORM_LAST_PULL)
    preferences.remove(SettingsDataStore.PLATFORM_LAST_PUSH)
    preferences.remove(SettingsDataStore.PLATFORM_LAST_ERROR)
    preferences.remove(SettingsDataStore.PLATFORM_LAST_BIOTIME)
    preferences.remove(SettingsDataStore.PLATFORM_LAST_ANCHOR_BIOTIME)
    preferences.remove(SettingsDataStore.PLATFORM_LAST_ANCHOR_UPDATED_AT)
    preferences.remove(SettingsDataStore.PLATFORM_LAST_FRESHNESS)
}
