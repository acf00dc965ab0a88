/*
 * Turns sleep, activity, heart-rate-variability and light signals into a 0–100 CRS score, then
 * maps that score onto a biological clock time. Callers pass raw or pre-scored inputs to
 * components, which scores each of the four domains on its own and falls back to 45 for any domain
 * with no signals. They then pass the result with AdaptiveCrsWeights to calculateCrsScore.
 * referenceTime derives a start time from chronotype and sleep midpoint, and biologicalTimeFromCrs
 * advances it by the score's share of a day, optionally pulling the result toward the current
 * clock through consumerOffsetMinutes. The object holds no mutable state, so calls can run in any
 * order.
 */
package com.garverex.app.util

import com.garverex.app.domain.model.AdaptiveCrsWeights
import com.garverex.app.domain.model.Chronotype
import java.time.LocalTime
import kotlin.math.abs
import kotlin.math.roundToInt

object PatentRhythmMath {
    /**
     * Fallback for any domain or sleep sub-score whose inputs are null; it sits a little below the
     * middle of the 0..100 range.
     */
    private const val DEFAULT_COMPONENT_SCORE = 45.0
    const val CRS_MIN = 0.0
    const val CRS_MAX = 100.0

    /**
     * Share of each minute past the direct window that still counts toward the shown offset.
     */
    private const val EXCESS_OFFSET_FACTOR = 0.2
    /**
     * Offsets up to 120 minutes either way are shown unchanged, and 180 is the hard limit on the
     * compressed offset.
     */
    const val DIRECT_OFFSET_WINDOW_MINUTES = 2 * 60
    const val MAX_CONSUMER_OFFSET_MINUTES = 3 * 60

    private val DEFAULT_REFERENCE_TIME: LocalTime = LocalTime.of(21, 0)
    private val DEFAULT_SLEEP_MIDPOINT: LocalTime = LocalTime.of(3, 30)

    /**
     * Four per-domain scores, each held to 0..100 by the helper that produces it.
     */
    data class PatentComponents(
        val sleepTiming: Double,
        val activity: Double,
        val hrv: Double,
        val lightExposure: Double
    )

    fun components(
        sleepMidpoint: LocalTime?,
        sleepRegularityScore: Double?,
        sleepDurationHours: Double?,
        lightExposureScore: Double?,
        morningLightExposureScore: Double? = null,
        eveningLightExposureScore: Double? = null,
        activityTimingScore: Double?,
        stepsCount: Double? = null,
        activityMinutes: Double? = null,
        hrvScore: Double?,
        dayHrvScore: Double? = null,
        nightHrvScore: Double? = null,
        restingHeartRateScore: Double? = null,
        bioTimeOffsetMinutes: Int? = null
    ): PatentComponents {
        // A sleep midpoint takes priority over bioTimeOffsetMinutes, and each domain is scored
        // independently, so a gap in one input never shifts another domain.
        val sleepTiming = sleepTimingScore(
            sleepMidpoint = sleepMidpoint,
            sleepRegularityScore = sleepRegularityScore,
            sleepDurationHours = sleepDurationHours,
            bioTimeOffsetMinutes = bioTimeOffsetMinutes
        )
        val activity = activityDomainScore(
            activityTimingScore = activityTimingScore,
            stepsCount = stepsCount,
            activityMinutes = activityMinutes
        )
        val hrv = hrvDomainScore(
            hrvScore = hrvScore,
            dayHrvScore = dayHrvScore,
            nightHrvScore = nightHrvScore,
            restingHeartRateScore = restingHeartRateScore
        )
        val lightExposure = lightExposureDomainScore(
            totalLightExposureScore = lightExposureScore,
            morningLightExposureScore = morningLightExposureScore,
            eveningLightExposureScore = eveningLightExposureScore
        )
        return PatentComponents(
            sleepTiming = sleepTiming,
            activity = activity,
            hrv = hrv,
            lightExposure = lightExposure
        )
    }

    fun calculateCrsScore(
        components: PatentComponents,
        adaptiveWeights: AdaptiveCrsWeights = AdaptiveCrsWeights.DEFAULT
    ): Int {
        // The sum uses the normalised weights rather than the raw ones, then is rounded and
        // clamped to CRS_MIN..CRS_MAX, so an out-of-range total still yields 0..100.
        val weights = adaptiveWeights.normalised()
        val score = components.sleepTiming * weights.sleepTiming +
            components.activity * weights.activity +
            components.hrv * weights.hrv +
            components.lightExposure * weights.lightExposure
        return MathUtils.clamp(score.roundToInt(), CRS_MIN.roundToInt(), CRS_MAX.roundToInt())
    }

    fun referenceTime(chronotype: Chronotype? = null, sleepMidpoint: LocalTime?): LocalTime {
        // A null chronotype is treated as INTERMEDIATE, and MORNING and EVENING move the 21:00
        // default to 20:30 and 21:30.
        val chronotypeReference = when (chronotype ?: Chronotype.INTERMEDIATE) {
            Chronotype.MORNING -> DEFAULT_REFERENCE_TIME.minusMinutes(30)
            Chronotype.INTERMEDIATE -> DEFAULT_REFERENCE_TIME
            Chronotype.EVENING -> DEFAULT_REFERENCE_TIME.plusMinutes(30)
        }

        // Uses half the minutesBetween result from the 03:30 default midpoint, rounded and held to
        // ±90. A 60-minute difference shifts the reference by 30, a 240-minute one hits the 90
        // limit, and a null midpoint shifts nothing.
        val sleepAdjustment = sleepMidpoint
            ?.let { TimeUtils.minutesBetween(DEFAULT_SLEEP_MIDPOINT, it) }
            ?.times(0.5)
            ?.roundToInt()
            ?.coerceIn(-90, 90)
            ?: 0

        return chronotypeReference.plusMinutes(sleepAdjustment.toLong())
    }

    fun biologicalTimeFromCrs(referenceTime: LocalTime, crsScore: Int, currentClockTime: LocalTime? = null): LocalTime {
        // Maps the score linearly onto one day. A CRS of 50 gives progression 0.5, so 720 minutes
        // are added and a 21:00 reference becomes 09:00, because LocalTime wraps past midnight.
        val progression = ((crsScore - CRS_MIN) / (CRS_MAX - CRS_MIN)).coerceIn(0.0, 1.0)
        val rawBioTime = referenceTime.plusMinutes((progression * 24.0 * 60.0).roundToInt().toLong())
        if (currentClockTime == null) {
            return rawBioTime
        }

        // When a clock time is given, the gap to the raw time is compressed by
        // consumerOffsetMinutes and reapplied to the clock, so the result is never more than 180
        // minutes from it.
        val rawOffsetMinutes = TimeUtils.minutesBetween(currentClockTime, rawBioTime)
        val consumerOffsetMinutes = consumerOffsetMinutes(rawOffsetMinutes)
        return currentClockTime.plusMinutes(consumerOffsetMinutes.toLong())
    }

    fun crsWeightNote(adaptiveWeights: AdaptiveCrsWeights = AdaptiveCrsWeights.DEFAULT): String {
        // Only sampleCount decides the wording, and the weights themselves are not inspected.
        return if (adaptiveWeights.sampleCount > 0) {
            "GarveRex is using on-device adaptive CRS weights learned from ${adaptiveWeights.sampleCount} local rhythm observation(s)."
        } else {
            "GarveRex starts with patent-based equal CRS weights, then adapts them on-device as local rhythm observations accumulate."
        }
    }

    // Offsets beyond the direct window are compressed and capped, keeping the sign.
    fun consumerOffsetMinutes(rawOffsetMinutes: Int): Int {
        // Example: 300 minutes becomes 120 + 180 × 0.2 = 156. -600 gives 120 + 480 × 0.2 = 216,
        // which is capped to 180 and returned as -180. The cap is first reached at 420 minutes.
        val absoluteOffsetMinutes = abs(rawOffsetMinutes)
        return if (absoluteOffsetMinutes <= DIRECT_OFFSET_WINDOW_MINUTES) {
            rawOffsetMinutes
        } else {
            val directMinutes = DIRECT_OFFSET_WINDOW_MINUTES.toDouble()
            val uncappedAbsoluteOffset = directMinutes +
                (absoluteOffsetMinutes - DIRECT_OFFSET_WINDOW_MINUTES) * EXCESS_OFFSET_FACTOR
            val cappedAbsoluteOffset = uncappedAbsoluteOffset
                .roundToInt()
                .coerceAtMost(MAX_CONSUMER_OFFSET_MINUTES)
            if (rawOffsetMinutes < 0) -cappedAbsoluteOffset else cappedAbsoluteOffset
        }
    }

    private fun sleepTimingScore(
        sleepMidpoint: LocalTime?,
        sleepRegularityScore: Double?,
        sleepDurationHours: Double?,
        bioTimeOffsetMinutes: Int?
    ): Double {
        val timingScore = when {
            sleepMidpoint != null -> {
                // Distance from 03:30 is capped at five hours and scaled linearly, so 90 minutes
                // off scores 100 - 90/300 × 100 = 70, and five hours or more scores 0.
                val offset = abs(TimeUtils.minutesBetween(DEFAULT_SLEEP_MIDPOINT, sleepMidpoint)).coerceAtMost(5 * 60)
                (100.0 - (offset / (5.0 * 60.0)) * 100.0).coerceIn(0.0, 100.0)
            }
            // Used only when no midpoint is given, and the same five-hour scale applies to the
            // offset's absolute value.
            bioTimeOffsetMinutes != null -> {
                val offset = abs(bioTimeOffsetMinutes).coerceAtMost(5 * 60)
                (100.0 - (offset / (5.0 * 60.0)) * 100.0).coerceIn(0.0, 100.0)
            }
            else -> DEFAULT_COMPONENT_SCORE
        }
        val regularityScore = sleepRegularityScore ?: DEFAULT_COMPONENT_SCORE
        // Ranges are tested in order, so the tightest match wins: 8 h gives 92, 6.7 h gives 78 and
        // 5.5 h gives 38.
        val durationScore = when (sleepDurationHours) {
            null -> DEFAULT_COMPONENT_SCORE
            in 7.0..9.0 -> 92.0
            in 6.5..9.5 -> 78.0
            in 6.0..10.0 -> 60.0
            else -> 38.0
        }
        // The weights sum to 1. Timing 70, missing regularity (45) and 8 h of sleep give 31.5 +
        // 15.75 + 18.4 = 65.65.
        return (timingScore * 0.45 + regularityScore * 0.35 + durationScore * 0.20).coerceIn(0.0, 100.0)
    }

    /**
     * Raw steps and minutes are first bucketed into scores, then averaged with the timing score
     * over whichever of the three are present.
     */
    private fun activityDomainScore(
        activityTimingScore: Double?,
        stepsCount: Double?,
        activityMinutes: Double?
    ): Double = weightedAverageOrDefault(
        DEFAULT_COMPONENT_SCORE,
        activityTimingScore to 0.50,
        stepsCount?.let { normalizeStepsScore(it) } to 0.25,
        activityMinutes?.let { normalizeActivityMinutesScore(it) } to 0.25
    )

    /**
     * Example: with only hrvScore 80 and restingHeartRateScore 60, the result is (80 × 0.45 + 60 ×
     * 0.15) / 0.60 = 75.
     */
    private fun hrvDomainScore(
        hrvScore: Double?,
        dayHrvScore: Double?,
        nightHrvScore: Double?,
        restingHeartRateScore: Double?
    ): Double = weightedAverageOrDefault(
        DEFAULT_COMPONENT_SCORE,
        hrvScore to 0.45,
        dayHrvScore to 0.20,
        nightHrvScore to 0.20,
        restingHeartRateScore to 0.15
    )

    /**
     * Morning light is weighted above evening light, and when only the total is supplied its value
     * is returned unchanged.
     */
    private fun lightExposureDomainScore(
        totalLightExposureScore: Double?,
        morningLightExposureScore: Double?,
        eveningLightExposureScore: Double?
    ): Double = weightedAverageOrDefault(
        DEFAULT_COMPONENT_SCORE,
        totalLightExposureScore to 0.40,
        morningLightExposureScore to 0.35,
        eveningLightExposureScore to 0.25
    )

    /**
     * Averages only the non-null signals and divides by their own weights rather than the full
     * set, so missing inputs do not drag the result toward zero. With none present it returns
     * defaultValue.
     */
    private fun weightedAverageOrDefault(defaultValue: Double, vararg weightedSignals: Pair<Double?, Double>): Double {
        val availableSignals = weightedSignals.filter { it.first != null }
        if (availableSignals.isEmpty()) {
            return defaultValue
        }
        val totalWeight = availableSignals.sumOf { it.second }
        if (totalWeight <= 0.0) {
            return defaultValue
        }
        val weightedSum = availableSignals.sumOf { (value, weight) ->
            (value ?: defaultValue) * weight
        }
        return (weightedSum / totalWeight).coerceIn(0.0, 100.0)
    }

    /**
     * Thresholds are checked from the top, so 25 minutes falls into the 20-minute band and scores
     * 55.
     */
    private fun normalizeActivityMinutesScore(activityMinutes: Double): Double = when {
        activityMinutes >= 60.0 -> 90.0
        activityMinutes >= 45.0 -> 80.0
        activityMinutes >= 30.0 -> 68.0
        activityMinutes >= 20.0 -> 55.0
        activityMinutes >= 10.0 -> 42.0
        else -> 28.0
    }

    /**
     * Example: 7,500 steps misses 8,000 and scores 68, and anything under 2,000 gets the floor of
     * 25.
     */
    private fun normalizeStepsScore(stepsCount: Double): Double = when {
        stepsCount >= 10_000.0 -> 90.0
        stepsCount >= 8_000.0 -> 80.0
        stepsCount >= 6_000.0 -> 68.0
        stepsCount >= 4_000.0 -> 55.0
        stepsCount >= 2_000.0 -> 40.0
        else -> 25.0
    }
}
