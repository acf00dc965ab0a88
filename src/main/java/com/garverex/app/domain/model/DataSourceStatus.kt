/*
 * Holds one data source's state as immutable values, with a last sync time that may be null.
 */
package com.garverex.app.domain.model

data class DataSourceStatus(
    val type: DataSourceType,
    val enabled: Boolean,
    val available: Boolean,
    val lastSyncEpochMillis: Long?,
    val qualityContribution: Int,
    val detail: String,
)
