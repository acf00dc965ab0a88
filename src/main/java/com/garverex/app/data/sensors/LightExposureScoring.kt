/*
 * Turns up to a week of hourly light buckets into 0–100 exposure scores plus a confidence value.
 * computeLightExposureMetrics filters buckets by epoch hour and splits them into morning, daytime
 * and evening local-hour windows, which are shifted by the wake time when one is given. It then
 * averages each window's mean log lux and maps the result onto a score range. Bright morning and
 * daytime light raise their scores, evening light lowers its score, and windows with no usable
 * data fall back to a neutral 50. usableSamples and usableLogLux apply one shared rule for which
 * samples count, so each count stays paired with its log-lux sum.
 */
package com.garverex.app.data.sensors

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.ln

private const val NEUTRAL_LIGHT_SCORE = 50.0

private const val LIGHT_HISTORY_WINDOW_MILLIS = 7L * 24L * 60L * 60L * 1000L

private const val LIGHT_ONE_HOUR_MILLIS = 60L * 60L * 1000L

fun computeLightExposureMetrics(
    hourlyBuckets: Map<Long, LightBucket>,
    nowEpochMillis: Long,
    zoneId: ZoneId,
    wakeTime: LocalTime? = null
): LightExposureMetrics? {
    // Bucket keys are epoch hours; keep only the last week of buckets that have samples.
    val cutoffBucketHour = (nowEpochMillis - LIGHT_HISTORY_WINDOW_MILLIS) / LIGHT_ONE_HOUR_MILLIS
    // Buckets with zero samples are dropped before days or hours are counted, so empty entries
    // never count as activity.
    val recentBuckets = hourlyBuckets.filterKeys { it >= cutoffBucketHour }.filterValues { it.sampleCount > 0 }
    if (recentBuckets.isEmpty()) return null

    val totalSamples = recentBuckets.values.sumOf { it.sampleCount }
    // Fewer than four samples across the week yields no metrics rather than a score.
    if (totalSamples < 4) return null

    val windows = buildLightWindows(wakeTime = wakeTime)
    val morningLux = averageForLocalHours(buckets = recentBuckets, hours = windows.morningHours, zoneId = zoneId)
    val dayLux = averageForLocalHours(buckets = recentBuckets, hours = windows.daytimeHours, zoneId = zoneId)
    val eveningLux = averageForLocalHours(buckets = recentBuckets, hours = windows.eveningHours, zoneId = zoneId)

    // The cutoff can fall partway through an eighth calendar date, so this count can exceed 7;
    // later coercions cap it.
    val activeDays = recentBuckets.keys
        .map { bucketHour -> localDateEpochDayForBucket(bucketEpochHour = bucketHour, bucket = recentBuckets.getValue(bucketHour), zoneId = zoneId) }
        .distinct()
        .size
    val totalUsableSamples = recentBuckets.values.sumOf { usableSamples(it) }
    val coveredSamples = recentBuckets.values.sumOf { it.coveredSampleCount }
    // Clamped because coveredSampleCount is never checked against sampleCount.
    val coveredRatio = (coveredSamples.toDouble() / totalSamples.toDouble()).coerceIn(0.0, 1.0)
    val windowSignals = listOf(
        hasUsableSamplesForHours(buckets = recentBuckets, hours = windows.morningHours, zoneId = zoneId),
        hasUsableSamplesForHours(buckets = recentBuckets, hours = windows.daytimeHours, zoneId = zoneId),
        hasUsableSamplesForHours(buckets = recentBuckets, hours = windows.eveningHours, zoneId = zoneId)
    )
    // Share of the three windows that hold any usable sample: 0, 1/3, 2/3 or 1.
    val windowCoverage = windowSignals.count { it }.toDouble() / 3.0

    // A window with no usable data scores a neutral 50 instead of 0.
    val morningScore = morningLux?.let(::normalizeBrightExposure) ?: NEUTRAL_LIGHT_SCORE
    val dayScore = dayLux?.let(::normalizeBrightExposure) ?: NEUTRAL_LIGHT_SCORE
    val eveningScore = eveningLux?.let(::normalizeEveningExposure) ?: NEUTRAL_LIGHT_SCORE
    // Floor of 20: one active day gives 14.3, which is raised to 20, and seven or more days give
    // 100.
    val stabilityScore = ((activeDays / 7.0) * 100.0).coerceIn(20.0, 100.0)
    val confidenceScore = computeLightConfidenceScore(
        totalUsableSamples = totalUsableSamples,
        totalSamples = totalSamples,
        coveredRatio = coveredRatio,
        activeUsableHours = recentBuckets.keys.count { bucketHour ->
            usableSamples(recentBuckets.getValue(bucketHour)) > 0
        },
        activeDays = activeDays,
        windowCoverage = windowCoverage
    )

    // The weights sum to 1.0. With no usable windows and one active day, this gives 50×0.36×2 +
    // 50×0.18 + 20×0.10 = 47.
    val totalScore = (
        (morningScore * 0.36) +
            (dayScore * 0.36) +
            (eveningScore * 0.18) +
            (stabilityScore * 0.10)
        ).coerceIn(0.0, 100.0)

    return LightExposureMetrics(
        totalScore = totalScore,
        morningScore = morningScore,
        eveningScore = eveningScore,
        confidenceScore = confidenceScore
    )
}

private fun averageForLocalHours(
    buckets: Map<Long, LightBucket>,
    hours: Set<Int>,
    zoneId: ZoneId
): Double? {
    return buckets
        .filterKeys { localHourForBucket(it, buckets.getValue(it), zoneId) in hours }
        .mapNotNull { (_, bucket) ->
            val usable = usableSamples(bucket)
            // Each bucket contributes its own mean log lux, and buckets are then averaged equally
            // whatever their sample counts.
            if (usable <= 0) null else usableLogLux(bucket) / usable
        }
        .takeIf { it.isNotEmpty() }
        ?.average()
}

private fun hasUsableSamplesForHours(
    buckets: Map<Long, LightBucket>,
    hours: Set<Int>,
    zoneId: ZoneId
): Boolean {
    return buckets
        .filterKeys { localHourForBucket(it, buckets.getValue(it), zoneId) in hours }
        .any { (_, bucket) -> usableSamples(bucket) > 0 }
}

private fun localHourForBucket(bucketEpochHour: Long, bucket: LightBucket, zoneId: ZoneId): Int {
    // A stored local hour is used only when it lies in 0..23; otherwise the hour comes from the
    // bucket's start instant in zoneId.
    bucket.localHour?.takeIf { it in 0..23 }?.let { return it }
    return Instant.ofEpochMilli(bucketEpochHour * LIGHT_ONE_HOUR_MILLIS)
        .atZone(zoneId)
        .hour
}

private fun localDateEpochDayForBucket(bucketEpochHour: Long, bucket: LightBucket, zoneId: ZoneId): Long {
    // A stored local date is used without any range check, unlike localHour.
    bucket.localDateEpochDay?.let { return it }
    return Instant.ofEpochMilli(bucketEpochHour * LIGHT_ONE_HOUR_MILLIS)
        .atZone(zoneId)
        .toLocalDate()
        .toEpochDay()
}

private fun normalizeBrightExposure(logLuxAverage: Double): Double {
    val low = ln(11.0)
    val high = ln(1001.0)
    // Maps average log lux linearly from ln(11) ≈ 2.40 to ln(1001) ≈ 6.91 onto 0–100, so 50 lands
    // near 105 lux (ln ≈ 4.65).
    return (((logLuxAverage - low) / (high - low)) * 100.0).coerceIn(0.0, 100.0)
}

private fun normalizeEveningExposure(logLuxAverage: Double): Double {
    val low = ln(4.0)
    val high = ln(221.0)
    val harmfulExposure = (((logLuxAverage - low) / (high - low)) * 100.0).coerceIn(0.0, 100.0)
    // Inverted scale: averages at or below ln(4) score 100, and those at or above ln(221) score 0.
    return (100.0 - harmfulExposure).coerceIn(0.0, 100.0)
}

private fun computeLightConfidenceScore(
    totalUsableSamples: Int,
    totalSamples: Int,
    coveredRatio: Double,
    activeUsableHours: Int,
    activeDays: Int,
    windowCoverage: Double
): Double {
    if (totalSamples <= 0) return 0.0

    val usabilityScore = ((totalUsableSamples.toDouble() / totalSamples.toDouble()) * 100.0)
        .coerceIn(0.0, 100.0)
    // Eight or more hour buckets with usable samples give full density, and four give 50.
    val densityScore = ((activeUsableHours / 8.0) * 100.0).coerceIn(0.0, 100.0)
    val coverageScore = (windowCoverage * 100.0).coerceIn(0.0, 100.0)
    val continuityScore = ((activeDays / 7.0) * 100.0).coerceIn(0.0, 100.0)
    val coveredPenalty = 35.0 * coveredRatio

    // Example: 40 of 50 samples usable (80), 4 hours (50), 2 of 3 windows (66.7), 3 days (42.9)
    // and 10 covered (penalty 7) give 36 + 12.5 + 13.3 + 4.3 − 7 ≈ 59.1.
    return (
        usabilityScore * 0.45 +
            densityScore * 0.25 +
            coverageScore * 0.20 +
            continuityScore * 0.10 -
            coveredPenalty
    ).coerceIn(0.0, 100.0)
}

private fun buildLightWindows(wakeTime: LocalTime?): LightWindows {
    val wakeHour = wakeTime?.hour
    // Morning covers wake to wake+3, daytime wake+4 to wake+10 and evening wake+13 to wake+17, all
    // wrapped past midnight; wake+11 and wake+12 fall in no window. A wake hour of 22 gives
    // morning hours 22, 23, 0 and 1.
    return if (wakeHour != null) {
        LightWindows(
            morningHours = circularHours(startHour = wakeHour, count = 4),
            daytimeHours = circularHours(startHour = wakeHour + 4, count = 7),
            eveningHours = circularHours(startHour = wakeHour + 13, count = 5)
        )
    } else {
        // Without a wake time the windows are fixed, and hours 0–5, 17 and 18 belong to none of
        // them.
        LightWindows(
            morningHours = (6..10).toSet(),
            daytimeHours = (11..16).toSet(),
            eveningHours = (19..23).toSet()
        )
    }
}

private fun circularHours(startHour: Int, count: Int): Set<Int> {
    return (0 until count)
        .map { offset ->
            val hour = (startHour + offset) % 24
            // Kotlin's % keeps the sign of its left operand, so a negative result is shifted by 24
            // into 0..23.
            if (hour < 0) hour + 24 else hour
        }
        .toSet()
}

// Without explicit usable counts, a bucket's samples count only if none of them were covered.
internal fun usableSamples(bucket: LightBucket): Int {
    return when {
        // An explicit usable count takes priority even when covered samples exist.
        bucket.usableSampleCount > 0 -> bucket.usableSampleCount
        bucket.coveredSampleCount == 0 -> bucket.sampleCount
        else -> 0
    }
}

private fun usableLogLux(bucket: LightBucket): Double {
    // Follows the same branches as usableSamples, so the log-lux sum always matches the count it
    // is divided by.
    return when {
        bucket.usableSampleCount > 0 -> bucket.usableLogLux
        bucket.coveredSampleCount == 0 -> bucket.totalLogLux
        else -> 0.0
    }
}
