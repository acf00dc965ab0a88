/*
 * Room row holding one metric value for one day, keyed by id alone, with its time stored in
 * date_epoch_millis.
 */
package com.garverex.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "trends")
data class TrendEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "metric_key") val metricKey: String,
    val dayKey: String,
    @ColumnInfo(name = "date_epoch_millis") val epochMillis: Long,
    val value: Double,
    val label: String
)
