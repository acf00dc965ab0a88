/*
 * Sorts daily snapshots by date and compares the last three days with up to seven days just before
 * them. It returns null unless there is enough history, both windows average at least 55 data
 * quality and the bio-time offsets are steady enough. Averaged offset, CRS, mood-energy and sleep
 * differences then pass through threshold tests that pick CHECK_IN or RECOVERY_WATCH. A direction
 * and a clamped confidence are derived from the same rounded differences.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.HealthCheckInDirection
import com.garverex.app.domain.model.HealthCheckInLevel
import com.garverex.app.domain.model.HealthCheckInSuggestion
import kotlin.math.abs
import kotlin.math.roundToInt

/** Suggests a health check-in when the last three days drift from the prior baseline in offset, CRS and mood. */
class SuggestHealthCheckInUseCase {
    operator fun invoke(history: List<DailySummarySnapshot>): HealthCheckInSuggestion? {
        val ordered = history.sortedBy { it.date }
        if (ordered.size < 6) return null
        val recent = ordered.takeLast(3)
        // With 12 snapshots, recent is days 10–12 and prior is days 3–9; days 1–2 are not used.
        val prior = ordered.dropLast(3).takeLast(7)
        if (prior.size < 3) return null

        val recentQuality = recent.map { it.dataQualityScore }.average()
        val priorQuality = prior.map { it.dataQualityScore }.average()
        if (recentQuality < 55.0 || priorQuality < 55.0) return null

        val recentOffsets = recent.map { it.bioTimeOffsetMinutes }
        val priorOffsets = prior.map { it.bioTimeOffsetMinutes }
        val offset = recentOffsets.average() - priorOffsets.average()
        val offsetMinutes = offset.roundToInt()
        val recentOffsetSpread = recentOffsets.spread()
        val priorOffsetSpread = priorOffsets.spread()
        // Offsets must be stable inside each window: recent offsets 10, 40 and 80 spread 70
        // minutes and return null.
        if (recentOffsetSpread > 60 || priorOffsetSpread > 150) return null

        val recentCrs = recent.map { it.crsScore }.average()
        val priorCrs = prior.map { it.crsScore }.average()
        // Positive means CRS fell: prior average 70 and recent 55 give a drop of 15.
        val crsDrop = (priorCrs - recentCrs).roundToInt()
        val recentMood = recent.map { it.moodEnergy }.average()
        val priorMood = prior.map { it.moodEnergy }.average()
        val energyDrop = (priorMood - recentMood).roundToInt()
        val recentSleep = recent.mapNotNull { it.sleepDurationHours }
        val priorSleep = prior.mapNotNull { it.sleepDurationHours }
        // Days without a sleep duration are skipped, so at least two recent and three prior nights
        // must report one. Averages of 6.5 against 7.5 hours give -60.
        val sleepShiftMinutes = if (recentSleep.size >= 2 && priorSleep.size >= 3) {
            ((recentSleep.average() - priorSleep.average()) * 60.0).roundToInt()
        } else {
            null
        }

        // Either a shift of 90 or more counts, or a smaller one of at least 75 backed by clear CRS
        // and energy drops: 80, 15 and 10 qualify.
        val offsetUnsettled = abs(offsetMinutes) >= 90 || (abs(offsetMinutes) >= 75 && crsDrop >= 15 && energyDrop >= 10)
        val datedShiftDetected = crsDrop >= 12 && (energyDrop >= 10 || recentCrs <= 45.0 || (sleepShiftMinutes != null && abs(sleepShiftMinutes) >= 75))
        val recoveryWatchDetected = crsDrop >= 8 && (energyDrop >= 6 || abs(offsetMinutes) >= 60 || recentCrs <= 55.0 || (sleepShiftMinutes != null && abs(sleepShiftMinutes) >= 60))
        // CHECK_IN needs both the offset and shift tests. Otherwise a recovery watch is tried, and
        // if that also fails no suggestion is made.
        val level = when {
            offsetUnsettled && datedShiftDetected -> HealthCheckInLevel.CHECK_IN
            recoveryWatchDetected -> HealthCheckInLevel.RECOVERY_WATCH
            else -> return null
        }

        // Only shifts of at least 105 minutes get a named direction, positive meaning LATER;
        // smaller shifts stay UNSETTLED.
        val direction = when {
            abs(offsetMinutes) >= 105 && offsetMinutes > 0 -> HealthCheckInDirection.LATER
            abs(offsetMinutes) >= 105 && offsetMinutes < 0 -> HealthCheckInDirection.EARLIER
            else -> HealthCheckInDirection.UNSETTLED
        }

        // Each term uses integer division: offset 96, CRS drop 15 and energy drop 12 with no sleep
        // data give 55+12+5+3 = 75. Energy drop can be negative when the other conditions qualify,
        // and this lowers the sum before clamping.
        val confidence = when (level) {
            HealthCheckInLevel.CHECK_IN -> {
                (55 + abs(offsetMinutes) / 8 + crsDrop / 3 + energyDrop / 4 + (sleepShiftMinutes?.let { abs(it) / 30 } ?: 0))
                    .coerceIn(58, 88)
            }
            // Offset 24, CRS drop 8 and energy drop 6 give 48+2+2+1 = 53.
            HealthCheckInLevel.RECOVERY_WATCH -> {
                (48 + abs(offsetMinutes) / 12 + crsDrop / 4 + energyDrop / 5 + (sleepShiftMinutes?.let { abs(it) / 40 } ?: 0))
                    .coerceIn(52, 82)
            }
        }

        return HealthCheckInSuggestion(
            direction = direction,
            level = level,
            confidence = confidence,
            offsetShiftMinutes = offsetMinutes,
            crsDrop = crsDrop,
            energyDrop = energyDrop,
            sleepShiftMinutes = sleepShiftMinutes,
        )
    }

    /** Difference between the largest and smallest value; 0 for an empty list. */
    private fun List<Int>.spread(): Int = (maxOrNull() ?: 0) - (minOrNull() ?: 0)
}
