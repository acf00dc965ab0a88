/*
 * Exposes AppSettings as a Flow by collecting a Preferences flow through an AppSettingsCollector,
 * mapping each snapshot in order.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.garverex.app.domain.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsDataStore,
) : Flow<AppSettings> {
    /**
     * Each call to collect starts a new upstream collection with a fresh collector.
     */
    override suspend fun collect(collector: FlowCollector<AppSettings>) =
        upstream.collect(AppSettingsCollector(collector, store))
}
