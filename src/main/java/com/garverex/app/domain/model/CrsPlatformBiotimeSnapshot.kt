/*
 * Snapshot of a received biological-time reading with optional anchor details.
 */
package com.garverex.app.domain.model

import java.time.LocalTime

/**
 * Epoch fields are in milliseconds, and the anchor values and freshness may be null.
 */
data class CrsPlatformBiotimeSnapshot(
    val bioTimeNow: LocalTime,
    val anchorBioTime: LocalTime?,
    val anchorUpdatedAtEpochMillis: Long?,
    val minutesSinceAnchor: Int,
    val freshness: String?,
    val receivedAtEpochMillis: Long,
)
