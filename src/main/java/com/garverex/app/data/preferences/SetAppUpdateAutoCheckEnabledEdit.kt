/*
 * Suspending edit that writes the given flag to the app update auto-check key of
 * MutablePreferences.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetAppUpdateAutoCheckEnabledEdit(private val enabled: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsDataStore.APP_UPDATE_AUTO_CHECK_ENABLED] = enabled
    }
}
