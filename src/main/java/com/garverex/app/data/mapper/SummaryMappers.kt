/*
 * Reduces a list of snapshots to whole-number averages for four fields. Each method returns 0 for
 * an empty list, so that case cannot be told apart from a true average of zero.
 */
package com.garverex.app.data.mapper

import com.garverex.app.domain.model.DailySummarySnapshot

object SummaryMappers {
    /**
     * The average is cut to an Int toward zero: scores 70 and 71 give 70.5, which becomes 70.
     * Offsets of -10 and -11 give -10.5, which becomes -10.
     */
    fun averageCrs(snapshots: List<DailySummarySnapshot>): Int =
        if (snapshots.isEmpty()) 0 else snapshots.map { it.crsScore }.average().toInt()

    fun averageOffset(snapshots: List<DailySummarySnapshot>): Int =
        if (snapshots.isEmpty()) 0 else snapshots.map { it.bioTimeOffsetMinutes }.average().toInt()

    fun averageMoodEnergy(snapshots: List<DailySummarySnapshot>): Int =
        if (snapshots.isEmpty()) 0 else snapshots.map { it.moodEnergy }.average().toInt()

    fun averageMoodStability(snapshots: List<DailySummarySnapshot>): Int =
        if (snapshots.isEmpty()) 0 else snapshots.map { it.moodStability }.average().toInt()
}
