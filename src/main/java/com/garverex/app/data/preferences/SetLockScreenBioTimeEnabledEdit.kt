/*
 * Suspending edit that writes the given flag to the lock screen bio time key of
 * MutablePreferences.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetLockScreenBioTimeEnabledEdit(private val enabled: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsDataStore.LOCK_SCREEN_BIO_TIME_ENABLED] = enabled
    }
}
