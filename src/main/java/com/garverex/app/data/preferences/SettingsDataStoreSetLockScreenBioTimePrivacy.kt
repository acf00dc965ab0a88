/*
 * Writes the chosen lock-screen bio-time privacy option into a preferences edit as its enum
 * constant name.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.garverex.app.domain.model.LockScreenBioTimePrivacy

internal fun MutablePreferences.applyLockScreenBioTimePrivacy(privacy: LockScreenBioTimePrivacy) {
    set(SettingsDataStore.LOCK_SCREEN_BIO_TIME_PRIVACY, privacy.name)
}
