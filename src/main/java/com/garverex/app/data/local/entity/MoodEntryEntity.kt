/*
 * Room row for one sampled mood reading; dayKey is the primary key, so the table holds one row per
 * day key.
 */
package com.garverex.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "mood_entries")
data class MoodEntryEntity(
    @PrimaryKey val dayKey: String,
    @ColumnInfo(name = "sampled_at_epoch_millis") val epochMillis: Long,
    val label: String,
    val valence: Int,
    val energy: Int,
    val stability: Int
)
