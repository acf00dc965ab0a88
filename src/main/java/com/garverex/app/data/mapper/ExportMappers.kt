/*
 * Flattens daily summary snapshots into export rows, one per snapshot, as either positional string
 * columns for CSV or named fields for JSON. Both outputs carry the same eleven fields in the same
 * order. Standard time and displayed bio time are left out of both.
 */
package com.garverex.app.data.mapper

import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.util.DateUtils
import com.garverex.app.util.TimeUtils

object ExportMappers {
    /**
     * Column order is fixed: date, offset, CRS, sleep midpoint, sleep duration, light, activity,
     * valence, energy, stability, quality. Any header row must follow this order. Null optional
     * fields become empty strings, so each row always has eleven cells.
     */
    fun toCsvRows(snapshots: List<DailySummarySnapshot>): List<List<String>> =
        snapshots.map { snapshot ->
            listOf(
                DateUtils.formatIso(snapshot.date),
                snapshot.bioTimeOffsetMinutes.toString(),
                snapshot.crsScore.toString(),
                TimeUtils.minutesToLocalTime(snapshot.sleepMidpointMinutes)?.toString().orEmpty(),
                snapshot.sleepDurationHours?.toString().orEmpty(),
                snapshot.lightExposureScore?.toString().orEmpty(),
                snapshot.activityTimingScore?.toString().orEmpty(),
                snapshot.moodValence.toString(),
                snapshot.moodEnergy.toString(),
                snapshot.moodStability.toString(),
                snapshot.dataQualityScore.toString(),
            )
        }

    /**
     * Unlike the CSV rows, a missing value stays null here, not an empty string. Numbers keep
     * their types, and the sleep midpoint becomes LocalTime text such as "03:30" when its seconds
     * are zero.
     */
    fun toJsonObjects(snapshots: List<DailySummarySnapshot>): List<Map<String, Any?>> =
        snapshots.map { snapshot ->
            mapOf(
                "date" to DateUtils.formatIso(snapshot.date),
                "bioTimeOffsetMinutes" to snapshot.bioTimeOffsetMinutes,
                "crsScore" to snapshot.crsScore,
                "sleepMidpoint" to TimeUtils.minutesToLocalTime(snapshot.sleepMidpointMinutes)?.toString(),
                "sleepDurationHours" to snapshot.sleepDurationHours,
                "lightExposureScore" to snapshot.lightExposureScore,
                "activityTimingScore" to snapshot.activityTimingScore,
                "moodValence" to snapshot.moodValence,
                "moodEnergy" to snapshot.moodEnergy,
                "moodStability" to snapshot.moodStability,
                "dataQualityScore" to snapshot.dataQualityScore,
            )
        }
}
