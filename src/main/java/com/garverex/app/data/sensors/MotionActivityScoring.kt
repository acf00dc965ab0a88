/*
 * Turns a map from epoch hour (hours since the Unix epoch) to activity value into a timing score,
 * a quality number and daily averages. The timing score and the daily averages look only at the
 * last seven days. Hours and days come from the system default time zone through localStart, so a
 * day runs from local midnight to local midnight. The step and minute averages first group buckets
 * by local date through recentBucketsByDay. When the step sensor is not in use, they convert raw
 * bucket values through fixed threshold tables.
 */
package com.garverex.app.data.sensors

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

fun computeMotionActivityTimingScore(
    hourlyBuckets: Map<Long, Double>,
    nowEpochMillis: Long
): Double? {
    // The cutoff is an epoch hour seven days back, floored by integer division; for example, at
    // epoch hour 500 plus 30 minutes it gives 332.
    val windowStart = (nowEpochMillis - 7L * 24L * 60L * 60L * 1000L) / (60L * 60L * 1000L)
    val recent = hourlyBuckets.filterKeys { it >= windowStart }
    if (recent.isEmpty()) return null

    val total = recent.values.sum()
    // A week whose values add up to less than 3 gives no score, the same as a week with no buckets
    // at all.
    if (total < 3.0) return null

    // This is the value-weighted mean of local hours. Buckets of 2 at hour 8 and 2 at hour 18 give
    // 13.0. The mean is linear, so hours 23 and 1 average to 12.
    val weightedHour = recent.entries.sumOf { (epochHour, value) ->
        hourOfDay(epochHour).toDouble() * value
    } / total
    val midpointDistance = abs(weightedHour - 13.5)
    // Each hour away from 13.5 costs 8 points; a weighted hour of 13.0 scores 96, and 1.0 drops to
    // 0.
    val midpointScore = (100.0 - (midpointDistance * 8.0)).coerceIn(0.0, 100.0)

    // This is the share of value that falls in local hours 6 through 21 inclusive.
    val daytimeConcentration = recent.entries
        .filter { (epochHour, _) -> hourOfDay(epochHour) in 6..21 }
        .sumOf { it.value } / total

    // Days split at local midnight, matching hourOfDay.
    val peakHoursForWeek = recent.entries
        .groupBy { (epochHour, _) -> localStart(epochHour).toLocalDate() }
        .mapNotNull { (_, dayEntries) ->
            val dayTotal = dayEntries.sumOf { it.value }
            // Days totalling under 2 are left out of the regularity check.
            if (dayTotal < 2.0) {
                null
            } else {
                // The day's peak is its largest bucket; on a tie, maxByOrNull keeps the first in
                // iteration order.
                dayEntries.maxByOrNull { it.value }?.key?.let(::hourOfDay)?.toDouble()
            }
        }
    // With fewer than two qualifying days the score is a flat 58. Otherwise each hour of standard
    // deviation costs 10, with a floor of 35; peaks at 8 and 10 give a deviation of 1.0 and a
    // score of 90.
    val regularityScore = if (peakHoursForWeek.size >= 2) {
        (100.0 - (standardDeviation(peakHoursForWeek) * 10.0)).coerceIn(35.0, 100.0)
    } else {
        58.0
    }

    // The weights are 0.5, 0.3 and 0.2. For example, 96, a 100% daytime share and 90 combine to 48
    // + 30 + 18 = 96.
    return (
        (midpointScore * 0.5) +
            ((daytimeConcentration * 100.0).coerceIn(0.0, 100.0) * 0.3) +
            (regularityScore * 0.2)
        ).coerceIn(0.0, 100.0)
}

fun computeMotionQualityContribution(
    hourlyBuckets: Map<Long, Double>,
    lastMotionEpochMillis: Long?,
    activityTimingScore: Double?
): Int {
    // Without a timing score the result is 0 for an empty map and 3 otherwise.
    if (activityTimingScore == null) {
        return if (hourlyBuckets.isEmpty()) 0 else 3
    }

    // This counts every positive bucket in the map, with no seven-day window, capped at 8.
    val activeBuckets = hourlyBuckets.values.count { it > 0.0 }.coerceAtMost(8)
    // Recency is measured against the wall clock; motion within six hours adds 7, and older or
    // unknown motion adds 4.
    val recentMotionBoost = if (
        lastMotionEpochMillis != null &&
        (System.currentTimeMillis() - lastMotionEpochMillis) <= 6L * 60L * 60L * 1000L
    ) {
        7
    } else {
        4
    }
    // Given the two parts above, the result falls between 4 and 15.
    return (activeBuckets + recentMotionBoost).coerceAtMost(18)
}

/**
 * The local hour of day, 0..23, in the phone's time zone, like the light and Health Connect hours.
 */
private fun hourOfDay(epochHour: Long): Int = localStart(epochHour).hour

/**
 * The epoch hour times 3600 gives epoch seconds, placed in the system default zone.
 */
private fun localStart(epochHour: Long): ZonedDateTime =
    Instant.ofEpochSecond(epochHour * 3_600L).atZone(ZoneId.systemDefault())

/**
 * This is the population deviation, dividing by n; with fewer than two values it returns 0.
 */
private fun standardDeviation(values: List<Double>): Double {
    if (values.size < 2) return 0.0
    val mean = values.average()
    val variance = values.map { (it - mean).pow(2) }.average()
    return sqrt(variance)
}

/**
 * Same seven-day cutoff as the timing score, but buckets of 0 or below are dropped. Days with no
 * positive bucket therefore do not count toward the averages.
 */
private fun recentBucketsByDay(
    hourlyBuckets: Map<Long, Double>,
    nowEpochMillis: Long
): List<List<Map.Entry<Long, Double>>> {
    val windowStart = (nowEpochMillis - 7L * 24L * 60L * 60L * 1000L) / (60L * 60L * 1000L)
    return hourlyBuckets.entries
        .filter { it.key >= windowStart && it.value > 0.0 }
        .groupBy { localStart(it.key).toLocalDate() }
        .values
        .filter { it.isNotEmpty() }
}

/**
 * Averages only over days that had activity. Step-sensor values are summed as they are; other
 * values go through bucketToEstimatedSteps.
 */
fun computeAverageDailySteps(
    hourlyBuckets: Map<Long, Double>,
    nowEpochMillis: Long,
    usingStepSensor: Boolean
): Double? {
    val dailyBuckets = recentBucketsByDay(hourlyBuckets, nowEpochMillis)
    if (dailyBuckets.isEmpty()) return null
    return dailyBuckets
        .map { day ->
            day.sumOf { bucket ->
                if (usingStepSensor) {
                    bucket.value
                } else {
                    bucketToEstimatedSteps(bucket.value)
                }
            }
        }
        .average()
}

/**
 * Each positive bucket adds at least 5 minutes, so every counted day has at least 5.
 */
fun computeAverageDailyActivityMinutes(
    hourlyBuckets: Map<Long, Double>,
    nowEpochMillis: Long,
    usingStepSensor: Boolean
): Double? {
    val dailyBuckets = recentBucketsByDay(hourlyBuckets, nowEpochMillis)
    if (dailyBuckets.isEmpty()) return null
    return dailyBuckets
        .map { day ->
            day.sumOf { bucket ->
                bucketToActivityMinutes(bucket.value, usingStepSensor)
            }
        }
        .average()
}

/**
 * Thresholds are checked from the top down. A step bucket of 700 gives 30 minutes; a non-step
 * bucket of 4 gives 15.
 */
private fun bucketToActivityMinutes(bucketValue: Double, usingStepSensor: Boolean): Double = when {
    usingStepSensor && bucketValue >= 2_000.0 -> 60.0
    usingStepSensor && bucketValue >= 1_200.0 -> 45.0
    usingStepSensor && bucketValue >= 600.0 -> 30.0
    usingStepSensor && bucketValue >= 250.0 -> 15.0
    !usingStepSensor && bucketValue >= 18.0 -> 60.0
    !usingStepSensor && bucketValue >= 10.0 -> 45.0
    !usingStepSensor && bucketValue >= 6.0 -> 30.0
    !usingStepSensor && bucketValue >= 3.0 -> 15.0
    else -> 5.0
}

/**
 * Steps per event rise with bucket size, so 4 gives 96 and 5 gives 150.
 */
private fun bucketToEstimatedSteps(bucketValue: Double): Double {
    val stepsPerEvent = when {
        bucketValue >= 20.0 -> 42.0
        bucketValue >= 10.0 -> 36.0
        bucketValue >= 5.0 -> 30.0
        else -> 24.0
    }
    return bucketValue * stepsPerEvent
}
