/*
 * Holds persisted connection state: access token details, pending authorization state, last sync,
 * pull and push times, last error and recorded bio times.
 */
package com.garverex.app.domain.model

import java.time.LocalTime

/**
 * Every field has a default, so an instance can be built with no arguments.
 */
data class StoredCrsPlatformConnection(
    val accessToken: String? = null,
    val tokenExpiresAtEpochMillis: Long? = null,
    val tokenScope: String = "",
    val pendingAuthState: String? = null,
    val lastSyncEpochMillis: Long? = null,
    val lastPullEpochMillis: Long? = null,
    val lastPushEpochMillis: Long? = null,
    val lastError: String? = null,
    val lastBioTime: LocalTime? = null,
    val lastAnchorBioTime: LocalTime? = null,
    val lastAnchorUpdatedAtEpochMillis: Long? = null,
    val lastFreshness: String? = null
)
