/*
 * Room entity for the daily_inputs table, one row per date string, holding the self-reported
 * ratings and a free-text note.
 */
package com.garverex.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only the bedtime and wake times are nullable; every rating and the note are non-null, so a row
 * needs all of them to be saved.
 */
@Entity(tableName = "daily_inputs")
data class DailyInputsEntity(
    @PrimaryKey val date: String,
    @ColumnInfo(name = "bedtime_minutes") val bedtimeMinutes: Int?,
    @ColumnInfo(name = "wake_time_minutes") val wakeTimeMinutes: Int?,
    @ColumnInfo(name = "sleep_quality") val sleepQuality: Int,
    val fatigue: Int,
    val stress: Int,
    @ColumnInfo(name = "morning_alertness") val morningAlertness: Int,
    @ColumnInfo(name = "evening_energy") val eveningEnergy: Int,
    @ColumnInfo(name = "current_mood") val currentMood: Int,
    @ColumnInfo(name = "calm_tension") val calmTension: Int,
    @ColumnInfo(name = "mental_clarity") val mentalClarity: Int,
    @ColumnInfo(name = "perceived_jet_lag") val perceivedJetLag: Int,
    val note: String,
)
