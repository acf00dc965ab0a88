/*
 * Adapts the raw preferences stream into a cold stream of weight records. Each collection collects
 * the upstream and emits one record per snapshot, so nothing is read before collection, and
 * emission ends when the upstream ends.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.garverex.app.domain.model.AdaptiveCrsWeights
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each preferences snapshot to normalised adaptive CRS weights, defaulting every weight to 0.25.
internal class AdaptiveCrsWeightsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<AdaptiveCrsWeights> {
    /**
     * A missing sample count reads as 0 and a missing last-updated day stays null. normalised()
     * runs on every emission, so defaulted weights are normalised too before reaching the
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<AdaptiveCrsWeights>) {
        upstream.collect { prefs ->
            collector.emit(
                AdaptiveCrsWeights(
                    sleepTiming = prefs[SettingsDataStore.ADAPTIVE_CRS_SLEEP_WEIGHT] ?: 0.25,
                    activity = prefs[SettingsDataStore.ADAPTIVE_CRS_ACTIVITY_WEIGHT] ?: 0.25,
                    hrv = prefs[SettingsDataStore.ADAPTIVE_CRS_HRV_WEIGHT] ?: 0.25,
                    lightExposure = prefs[SettingsDataStore.ADAPTIVE_CRS_LIGHT_WEIGHT] ?: 0.25,
                    sampleCount = prefs[SettingsDataStore.ADAPTIVE_CRS_SAMPLE_COUNT] ?: 0,
                    lastUpdatedEpochDay = prefs[SettingsDataStore.ADAPTIVE_CRS_LAST_UPDATED_EPOCH_DAY],
                ).normalised(),
            )
        }
    }
}
