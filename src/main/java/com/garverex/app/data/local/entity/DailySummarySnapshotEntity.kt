/*
 * Room entity for the daily_summary_snapshot table, one row per date string, holding a day's
 * computed times, scores and mood figures.
 */
package com.garverex.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The times and scores are non-null Ints, while sleep midpoint, sleep duration, light exposure and
 * activity timing are nullable, so a snapshot can still be stored when those inputs are missing
 * for the day.
 */
@Entity(tableName = "daily_summary_snapshot")
data class DailySummarySnapshotEntity(
    @PrimaryKey val date: String,
    @ColumnInfo(name = "standard_time_minutes") val standardTimeMinutes: Int,
    @ColumnInfo(name = "displayed_bio_time_minutes") val displayedBioTimeMinutes: Int,
    @ColumnInfo(name = "bio_time_offset_minutes") val bioTimeOffsetMinutes: Int,
    @ColumnInfo(name = "crs_score") val crsScore: Int,
    @ColumnInfo(name = "sleep_midpoint_minutes") val sleepMidpointMinutes: Int?,
    @ColumnInfo(name = "sleep_duration_hours") val sleepDurationHours: Double?,
    @ColumnInfo(name = "light_exposure_score") val lightExposureScore: Double?,
    @ColumnInfo(name = "activity_timing_score") val activityTimingScore: Double?,
    @ColumnInfo(name = "mood_valence") val moodValence: Int,
    @ColumnInfo(name = "mood_energy") val moodEnergy: Int,
    @ColumnInfo(name = "mood_stability") val moodStability: Int,
    @ColumnInfo(name = "data_quality_score") val dataQualityScore: Int,
)
