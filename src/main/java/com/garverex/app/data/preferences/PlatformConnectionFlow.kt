/*
 * Adapts the raw preferences stream into connection records, emitting one per upstream snapshot
 * each time it is collected. It needs the SettingsDataStore instance only for parseTime, which
 * turns the stored time-of-day strings back into LocalTime values.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.garverex.app.domain.model.StoredCrsPlatformConnection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each preferences snapshot to the stored CRS platform connection; blank strings become null.
internal class PlatformConnectionFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsDataStore,
) : Flow<StoredCrsPlatformConnection> {
    /**
     * Token, auth state, last error and freshness read as null when missing or blank, while a
     * missing scope becomes an empty string. A stored time that fails to parse becomes null
     * instead of failing the flow. The empty pending auth state that setPlatformAuthToken writes
     * therefore reads back as null.
     */
    override suspend fun collect(collector: FlowCollector<StoredCrsPlatformConnection>) {
        upstream.collect { prefs ->
            collector.emit(
                StoredCrsPlatformConnection(
                    accessToken = prefs[SettingsDataStore.PLATFORM_ACCESS_TOKEN]?.takeIf { it.isNotBlank() },
                    tokenExpiresAtEpochMillis = prefs[SettingsDataStore.PLATFORM_TOKEN_EXPIRES_AT],
                    tokenScope = prefs[SettingsDataStore.PLATFORM_TOKEN_SCOPE].orEmpty(),
                    pendingAuthState = prefs[SettingsDataStore.PLATFORM_PENDING_AUTH_STATE]?.takeIf { it.isNotBlank() },
                    lastSyncEpochMillis = prefs[SettingsDataStore.PLATFORM_LAST_SYNC],
                    lastPullEpochMillis = prefs[SettingsDataStore.PLATFORM_LAST_PULL],
                    lastPushEpochMillis = prefs[SettingsDataStore.PLATFORM_LAST_PUSH],
                    lastError = prefs[SettingsDataStore.PLATFORM_LAST_ERROR]?.takeIf { it.isNotBlank() },
                    lastBioTime = prefs[SettingsDataStore.PLATFORM_LAST_BIOTIME]?.let(store::parseTime),
                    lastAnchorBioTime = prefs[SettingsDataStore.PLATFORM_LAST_ANCHOR_BIOTIME]?.let(store::parseTime),
                    lastAnchorUpdatedAtEpochMillis = prefs[SettingsDataStore.PLATFORM_LAST_ANCHOR_UPDATED_AT],
                    lastFreshness = prefs[SettingsDataStore.PLATFORM_LAST_FRESHNESS]?.takeIf { it.isNotBlank() },
                ),
            )
        }
    }
}
