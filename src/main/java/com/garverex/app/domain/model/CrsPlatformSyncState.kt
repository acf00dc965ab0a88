/*
 * Holds the CRS platform sync settings and status as one immutable value, and its defaults
 * describe a disabled, unconnected state with blank credentials.
 */
package com.garverex.app.domain.model

data class CrsPlatformSyncState(
    val enabled: Boolean = false,
    val baseUrl: String = "",
    val clientId: String = "",
    val clientSecret: String = "",
    val redirectUri: String = DEFAULT_CRS_PLATFORM_REDIRECT_URI,
    val syncDirection: CrsSyncDirection = CrsSyncDirection.TWO_WAY,
    val preference: CrsSyncPreference = CrsSyncPreference.LOCAL_FIRST,
    val connected: Boolean = false,
    val tokenScope: String = "",
    val tokenExpiresAtEpochMillis: Long? = null,
    val pendingAuthState: String? = null,
    val lastSyncEpochMillis: Long? = null,
    val lastPullEpochMillis: Long? = null,
    val lastPushEpochMillis: Long? = null,
    val lastError: String? = null,
    val detail: String = "CRS platform sync is disabled in GarveRex.",
    val latestBiotimeSnapshot: CrsPlatformBiotimeSnapshot? = null,
) {
    /**
     * True only when the base URL, client ID and client secret all contain non-whitespace text.
     * The enabled, connected and redirectUri values are not checked, so a disabled state can still
     * count as configured.
     */
    val isConfigured: Boolean
        get() = baseUrl.isNotBlank() && clientId.isNotBlank() && clientSecret.isNotBlank()
}
