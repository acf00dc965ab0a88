/*
 * Suspending edit that stores the chronotype mode's enum constant name as a string under the
 * chronotype mode key.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.garverex.app.domain.model.ChronotypeMode

internal class SetChronotypeModeEdit(private val mode: ChronotypeMode) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsDataStore.CHRONOTYPE_MODE] = mode.name
    }
}
