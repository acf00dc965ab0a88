/*
 * Stores the manual chronotype as its enum constant name, or removes the key when null so no
 * manual value remains.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.garverex.app.domain.model.Chronotype

internal fun MutablePreferences.applyManualChronotype(chronotype: Chronotype?) {
    if (chronotype == null) {
        remove(SettingsDataStore.MANUAL_CHRONOTYPE)
    } else {
        set(SettingsDataStore.MANUAL_CHRONOTYPE, chronotype.name)
    }
}
