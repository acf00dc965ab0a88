package com.garverex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id is the only key, so several snapshots may share a metricKey and dayKey.
 */
@Entity(tableName = "trend_snapshots")
data class TrendEntity(
    @PrimaryKey val id: String,
    val metricKey: String,
    val dayKey: String,
    val epochMillis: Long,
    val value: Double,
    val label: String
)
