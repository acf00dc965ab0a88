/*
 * Rates how plentiful and how recent the data behind the day's estimates is, returning a score, a
 * label and reason sentences. Five integer sub-scores come from source statuses, the age of the
 * last sync, manual inputs and the sensor snapshot. They are shrunk by integer division and
 * summed, and the same sub-scores then pick the reasons.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.domain.model.DataQuality
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.SensorSnapshot
import com.garverex.app.util.MathUtils

class ComputeDataQualityUseCase {
    operator fun invoke(
        sourceStatuses: List<DataSourceStatus>,
        inputs: DailyInputs?,
        snapshot: SensorSnapshot?,
    ): DataQuality {
        // Only sources that are both enabled and available count here, while the sync age below
        // reads every source's timestamp.
        val activeSources = sourceStatuses.count { it.enabled && it.available }
        // Age in hours of the most recent sync across all sources.
        val latestSyncAge = sourceStatuses.mapNotNull { it.lastSyncEpochMillis }
            .takeIf { it.isNotEmpty() }?.maxOrNull()
            ?.let { ((System.currentTimeMillis() - it) / 3_600_000.0).coerceAtLeast(0.0) }
        // With no timestamps at all the score is 25. A latest sync 3 hours ago scores 95 and one
        // 30 hours ago scores 55, and a timestamp in the future counts as age 0.
        val freshnessScore = when {
            latestSyncAge == null -> 25
            latestSyncAge <= 6 -> 95
            latestSyncAge <= 24 -> 75
            latestSyncAge <= 72 -> 55
            else -> 35
        }
        // List size counts the eight rating fields whatever their values, so they always add 40.
        // Bedtime, wake time and a non-blank note add 15 each, so present inputs score 40 to 85
        // and null inputs score 0.
        val manualScore = inputs?.let {
            val entries = listOf(
                it.sleepQuality, it.fatigue, it.stress, it.morningAlertness,
                it.eveningEnergy, it.currentMood, it.calmTension, it.mentalClarity,
            )
            val timingFields = listOf(it.bedtime, it.wakeTime, it.note.takeIf { n -> n.isNotBlank() })
            val timingCompleteness = timingFields.count { f -> f != null }
            timingCompleteness * 15 + entries.size * 5
        } ?: 0
        val deviceScore = snapshot?.let {
            listOf(
                it.lightExposureScore,
                it.activityTimingScore,
                it.hrvScore,
                it.restingHeartRateScore,
            ).count { field ->
                field != null
            } * 12
        } ?: 0
        val completenessScore = when {
            activeSources >= 3 -> 85
            activeSources == 2 -> 65
            else -> 40
        }
        val sourceScore = (activeSources * 18).coerceAtMost(54)
        // Example: two active sources (36), a 3-hour-old sync (95/4 = 23), inputs with bedtime and
        // wake time (70/4 = 17), two snapshot fields (24/3 = 8) and completeness 65/5 = 13 sum to
        // 97. The sum can reach 131 before MathUtils.clamp.
        val score =
            MathUtils.clamp(
                sourceScore + (freshnessScore / 4) + (manualScore / 4) + (deviceScore / 3) + (completenessScore / 5),
                0,
                100,
            )
        val label = when {
            score >= 80 -> "Excellent"
            score >= 60 -> "Good"
            score >= 35 -> "Limited"
            else -> "Minimal"
        }
        val reasons = mutableListOf<String>()
        if (activeSources >= 3) {
            reasons += "Multiple active sources are contributing to the estimate."
        } else {
            reasons += "Only a small number of sources are currently informing the estimate."
        }
        if (freshnessScore >= 75) {
            reasons += "Recent updates are improving confidence."
        } else {
            reasons += "Some source updates are becoming stale."
        }
        // More than 24 means at least three of the four snapshot fields are present.
        if (deviceScore > 24) {
            reasons += "Sensor coverage is enriching rhythm estimation."
        }
        // Present inputs never score below 40, so this reason appears only when inputs is null.
        if (manualScore < 25) {
            reasons += "Manual detail is limited, which narrows precision."
        }
        return DataQuality(label = label, score = score, explanation = reasons)
    }
}
