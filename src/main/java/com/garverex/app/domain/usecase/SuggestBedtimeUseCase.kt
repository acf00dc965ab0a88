/*
 * Suggests a bedtime by blending clock-time estimates on a 24-hour circle, so times on either side
 * of midnight average correctly. invoke takes the most recent snapshots and rebuilds each night's
 * bedtime from its midpoint and duration, then averages those bedtimes. It can add a wake-target
 * anchor and a predicted window start, and it falls back to a fixed time per chronotype. The set
 * of weights used depends on which anchors are present. buildConfidence scores the sample count
 * and spread, and the explanation lists which sources contributed.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.BedtimeSuggestion
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.util.TimeUtils
import java.time.LocalTime
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class SuggestBedtimeUseCase {

    operator fun invoke(
        history: List<DailySummarySnapshot>,
        chronotype: Chronotype,
        desiredWakeTime: LocalTime?,
        predictedSleepWindowStart: LocalTime?,
    ): BedtimeSuggestion {
        // Sorting newest first before take(14) keeps the latest 14 snapshots; mapNotNull drops any
        // lacking a midpoint or duration, so historyBedtimes can be shorter than 14 or empty.
        val recentHistory = history.sortedByDescending { it.date }.take(14)
        val historyBedtimes = recentHistory.mapNotNull { snapshot ->
            reconstructBedtimeMinutes(
                sleepMidpointMinutes = snapshot.sleepMidpointMinutes,
                sleepDurationHours = snapshot.sleepDurationHours,
            )
        }
        // Durations come from every recent snapshot, including ones without a midpoint, so
        // historyDuration can exist while historyBedtimes is empty.
        val historySleepDurations = recentHistory.mapNotNull { snapshot -> snapshot.sleepDurationHours }

        val historyBedtime = historyBedtimes.takeIf { it.isNotEmpty() }?.let(::circularMeanMinutes)
        val historyDuration = historySleepDurations.takeIf { it.isNotEmpty() }?.average()
        val wakeAnchor = if (desiredWakeTime != null && historyDuration != null) {
            // Example: waking at 07:00 after an average of 7.5 h gives 420 - 450 = -30, normalized
            // to 1410, which is 23:30.
            normalizeMinutes(desiredWakeTime.hour * 60.0 + desiredWakeTime.minute - historyDuration * 60.0)
        } else {
            null
        }
        val predictedAnchor = predictedSleepWindowStart?.let { it.hour * 60.0 + it.minute }
        val chronotypeBedtime = when (chronotype) {
            Chronotype.EVENING -> LocalTime.of(0, 15)
            Chronotype.MORNING -> LocalTime.of(22, 20)
            Chronotype.INTERMEDIATE -> LocalTime.of(23, 5)
        }

        // Each weight set sums to 1, and history gets the largest share whenever it exists; a wake
        // anchor is only used alongside a history bedtime. Example for the first branch: bedtimes
        // 23:00, 23:30 and 00:10 blend to about 23:21.
        val suggestedMinutes = when {
            historyBedtime != null && wakeAnchor != null && predictedAnchor != null ->
                circularBlend(
                    values = listOf(historyBedtime, wakeAnchor, predictedAnchor),
                    weights = listOf(0.55, 0.25, 0.20),
                )

            historyBedtime != null && wakeAnchor != null ->
                circularBlend(
                    values = listOf(historyBedtime, wakeAnchor, chronotypeBedtime.hour * 60.0 + chronotypeBedtime.minute),
                    weights = listOf(0.65, 0.25, 0.10),
                )

            historyBedtime != null && predictedAnchor != null ->
                circularBlend(
                    values = listOf(historyBedtime, predictedAnchor, chronotypeBedtime.hour * 60.0 + chronotypeBedtime.minute),
                    weights = listOf(0.72, 0.18, 0.10),
                )

            historyBedtime != null ->
                circularBlend(
                    values = listOf(historyBedtime, chronotypeBedtime.hour * 60.0 + chronotypeBedtime.minute),
                    weights = listOf(0.84, 0.16),
                )

            predictedAnchor != null ->
                circularBlend(
                    values = listOf(predictedAnchor, chronotypeBedtime.hour * 60.0 + chronotypeBedtime.minute),
                    weights = listOf(0.70, 0.30),
                )

            else -> chronotypeBedtime.hour * 60.0 + chronotypeBedtime.minute
        }

        val confidence = buildConfidence(historyBedtimes, historyDuration, predictedAnchor)
        val basis = buildList {
            if (historyBedtimes.isNotEmpty()) {
                add("Built from your recent sleep timing history.")
            } else {
                add("Built from chronotype and the current sleep estimate because recent history is limited.")
            }
            if (desiredWakeTime != null && historyDuration != null) {
                add("Your wake target gently nudges the suggested bedtime.")
            }
            if (predictedAnchor != null) {
                add("Current rhythm cues help fine-tune the suggestion.")
            }
        }.take(3)

        return BedtimeSuggestion(
            suggestedBedtime = TimeUtils.minutesToLocalTime(suggestedMinutes.roundToInt()) ?: LocalTime.of(23, 0),
            confidence = confidence,
            explanation = basis,
        )
    }

    /**
     * Bedtime is the midpoint minus half the duration. Example: a midpoint of 180 (03:00) and 8 h
     * gives 180 - 240 = -60, which normalizes to 1380 (23:00).
     */
    private fun reconstructBedtimeMinutes(
        sleepMidpointMinutes: Int?,
        sleepDurationHours: Double?,
    ): Double? {
        if (sleepMidpointMinutes == null || sleepDurationHours == null) return null
        return normalizeMinutes(sleepMidpointMinutes - ((sleepDurationHours * 60.0) / 2.0))
    }

    private fun buildConfidence(
        historyBedtimes: List<Double>,
        averageDurationHours: Double?,
        predictedBedtime: Double?,
    ): Int {
        val sampleScore = when {
            historyBedtimes.size >= 10 -> 34
            historyBedtimes.size >= 7 -> 28
            historyBedtimes.size >= 4 -> 20
            historyBedtimes.size >= 2 -> 12
            historyBedtimes.isNotEmpty() -> 6
            else -> 0
        }
        // The penalty is the mean circular distance from the circular center, capped at 140
        // minutes and scaled by 0.22, so it is at most 30.8 points; a single night gets none.
        val spreadPenalty = if (historyBedtimes.size >= 2) {
            val center = circularMeanMinutes(historyBedtimes)
            (historyBedtimes.map { circularDistanceMinutes(it, center) }.average()).coerceAtMost(140.0) * 0.22
        } else {
            0.0
        }
        // Before the penalty the score is 38 to 92. Example: 8 nights, a duration and a prediction
        // give 38+28+10+10 = 86; a 30-minute average spread subtracts 6.6, giving 79.
        val baseScore = 38 +
            sampleScore +
            (if (averageDurationHours != null) 10 else 0) +
            (if (predictedBedtime != null) 10 else 0)
        return (baseScore - spreadPenalty).roundToInt().coerceIn(28, 94)
    }

    /**
     * Each minute value becomes an angle on the 1440-minute circle, the weighted sine and cosine
     * parts are summed, and atan2 turns the sum back into minutes. Example: 1430 and 10 with equal
     * weights give 0 (midnight), not 720.
     */
    private fun circularBlend(values: List<Double>, weights: List<Double>): Double {
        val vectors = values.zip(weights).map { (minutes, weight) ->
            val angle = (minutes / 1440.0) * 2.0 * PI
            sin(angle) * weight to cos(angle) * weight
        }
        val sinSum = vectors.sumOf { it.first }
        val cosSum = vectors.sumOf { it.second }
        var angle = atan2(sinSum, cosSum)
        // atan2 returns -π..π, so negative angles are shifted to keep the result in 0..1440.
        if (angle < 0) angle += 2.0 * PI
        return (angle / (2.0 * PI)) * 1440.0
    }

    /**
     * Gives each value an equal weight of 1/n; callers only pass non-empty lists.
     */
    private fun circularMeanMinutes(values: List<Double>): Double =
        circularBlend(values, List(values.size) { 1.0 / values.size.toDouble() })

    private fun circularDistanceMinutes(first: Double, second: Double): Double {
        val delta = abs(first - second)
        // Takes the shorter way around the clock: 1430 and 10 are 20 minutes apart, not 1420.
        return min(delta, 1440.0 - delta)
    }

    private fun normalizeMinutes(raw: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so -30 % 1440 is -30 and needs the added 1440
        // to become 1410.
        var normalized = raw % 1440.0
        if (normalized < 0) normalized += 1440.0
        return normalized
    }
}
