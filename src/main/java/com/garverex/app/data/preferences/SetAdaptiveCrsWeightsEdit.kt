/*
 * Builds a DataStore edit that writes each adaptive CRS weight and the sample count into a
 * separate key.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.garverex.app.domain.model.AdaptiveCrsWeights

internal fun setAdaptiveCrsWeightsEdit(weights: AdaptiveCrsWeights, store: SettingsDataStore): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsDataStore.ADAPTIVE_CRS_SLEEP_WEIGHT] = weights.sleepTiming
    preferences[SettingsDataStore.ADAPTIVE_CRS_ACTIVITY_WEIGHT] = weights.activity
    preferences[SettingsDataStore.ADAPTIVE_CRS_HRV_WEIGHT] = weights.hrv
    preferences[SettingsDataStore.ADAPTIVE_CRS_LIGHT_WEIGHT] = weights.lightExposure
    preferences[SettingsDataStore.ADAPTIVE_CRS_SAMPLE_COUNT] = weights.sampleCount
    with(store) { preferences.setLongOrRemove(SettingsDataStore.ADAPTIVE_CRS_LAST_UPDATED_EPOCH_DAY, weights.lastUpdatedEpochDay) }
}
