/*
 * Room row for one data source's state, one row per type; the nullable sync time is stored as
 * recorded_at_epoch_millis.
 */
package com.garverex.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "source_logs")
data class SourceLogEntity(
    @PrimaryKey val type: String,
    val enabled: Boolean,
    val available: Boolean,
    @ColumnInfo(name = "recorded_at_epoch_millis") val lastSyncEpochMillis: Long?,
    val qualityContribution: Int,
    val detail: String
)
