/*
 * Builds one snapshot of localised display strings for a bio-time surface. It reads the current
 * settings, daily inputs, normalised sensor input, recent history, source statuses, platform sync
 * state and adaptive weights from the repository, then runs them through the app container's use
 * cases in order: chronotype, bio time, CRS, phase, sleep window, bedtime, mood, data quality and
 * insights. Depending on the sync preference, bio time may be replaced by the platform snapshot
 * before the CRS and later steps read its offset. Each repository flow is read once with first(),
 * so the result is a point-in-time read rather than a live stream. The remaining functions only
 * turn numbers and enums into per-language strings and can be called on their own.
 */
package com.garverex.app.util

import android.content.Context
import com.garverex.app.GarveRexApplication
import com.garverex.app.data.localisation.StringKey
import com.garverex.app.domain.model.ChronotypeMode
import com.garverex.app.domain.model.CrsSyncPreference
import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.NormalisedRhythmInput
import com.garverex.app.domain.model.SensorSnapshot
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.flow.first

/**
 * Holds no fields, so each call to load starts from fresh repository reads and nothing is shared
 * between calls.
 */
object BioTimeSurfaceSnapshotLoader {
    /**
     * Suspends because each first() waits for its flow's first emission; if any of these flows
     * never emits, load never returns.
     */
    suspend fun load(context: Context): BioTimeSurfaceSnapshot {
        // This requires that the application context is a GarveRexApplication; any other
        // Application class throws a ClassCastException here.
        val container = (context.applicationContext as GarveRexApplication).appContainer
        val repository = container.repository
        val settings = repository.observeSettings().first()
        // A missing latest input falls back to a default DailyInputs, so the mood, data quality
        // and chronotype steps always get a non-null object.
        val dailyInputs = repository.observeLatestInputs().first() ?: DailyInputs()
        // With no normalised input yet, an all-null input is used so the pipeline still runs on
        // the manual inputs alone.
        val normalized = repository.observeNormalisedRhythmInput().first() ?: NormalisedRhythmInput(
            sleepMidpoint = null,
            sleepDurationHours = null,
            sleepRegularityScore = null,
            lightExposureScore = null,
            activityTimingScore = null,
            hrvScore = null,
            restingHeartRateScore = null
        )
        // Up to 14 recent summaries; they feed the bedtime suggestion and the distinct-day count
        // that drives the calibration line.
        val history = repository.observeRecentDailySummarySnapshots(limit = 14).first()
        val sourceStatuses = repository.observeSourceStatuses().first()
        val crsPlatformSyncState = repository.observeCrsPlatformSyncState().first()
        val adaptiveCrsWeights = repository.observeAdaptiveCrsWeights().first()
        val stringsProvider = container.stringsProvider
        // Captured once so bio time, sleep window, sleep pressure and the standard-time label all
        // use the same clock reading; the updatedAt label below reads the clock separately and can
        // differ slightly.
        val now = LocalDateTime.now()
        // The stored override is passed only in MANUAL mode; in any other mode null is passed and
        // the use case works from the sleep midpoint and the alertness and energy inputs.
        val chronotype = container.estimateChronotypeUseCase(
            override = if (settings.chronotypeMode == ChronotypeMode.MANUAL) settings.manualChronotypeOverride else null,
            sleepMidpoint = normalized.sleepMidpoint,
            morningAlertness = dailyInputs.morningAlertness,
            eveningEnergy = dailyInputs.eveningEnergy
        )
        // Declared var because the platform snapshot may replace it below. The jet-lag input is
        // scaled by 5, so a perceivedJetLag of 6 becomes a 30-minute manual phase adjustment.
        var bioTime = container.calculateBioTimeUseCase(
            now = now,
            chronotype = chronotype,
            sleepMidpoint = normalized.sleepMidpoint,
            sleepDurationHours = normalized.sleepDurationHours,
            sleepRegularityScore = normalized.sleepRegularityScore,
            lightExposureScore = normalized.lightExposureScore,
            morningLightExposureScore = normalized.morningLightExposureScore,
            eveningLightExposureScore = normalized.eveningLightExposureScore,
            activityTimingScore = normalized.activityTimingScore,
            stepsCount = normalized.stepsCount,
            activityMinutes = normalized.activityMinutes,
            hrvScore = normalized.hrvScore,
            dayHrvScore = normalized.dayHrvScore,
            nightHrvScore = normalized.nightHrvScore,
            restingHeartRateScore = normalized.restingHeartRateScore,
            manualPhaseAdjustmentMinutes = dailyInputs.perceivedJetLag * 5,
            adaptiveWeights = adaptiveCrsWeights
        )
        // Newest sync time across local sources only, leaving out the platform sync source, so it
        // can be compared with the platform snapshot's time in the NEWEST_AVAILABLE case.
        val latestLocalSourceSyncEpochMillis = sourceStatuses
            .filterNot { it.type == DataSourceType.CRS_PLATFORM_SYNC }
            .mapNotNull { it.lastSyncEpochMillis }
            .maxOrNull()
        // Unlike the value above, this includes the platform sync source; it becomes the sensor
        // snapshot's last-updated time for data quality.
        val latestSourceSyncEpochMillis = sourceStatuses.mapNotNull { it.lastSyncEpochMillis }.maxOrNull()
        // Prefers the anchor update time and falls back to the received time; null when there is
        // no platform snapshot.
        val explicitPlatformAssessmentEpochMillis = crsPlatformSyncState.latestBiotimeSnapshot
            ?.let { platformSnapshot ->
                platformSnapshot.anchorUpdatedAtEpochMillis ?: platformSnapshot.receivedAtEpochMillis
            }
        // Decides whether the platform bio time replaces the local one. LOCAL_FIRST always keeps
        // the local value, and both other modes require sync to be enabled and a snapshot to be
        // present.
        val shouldUsePlatformBioTime = when (settings.platformSyncPreference) {
            CrsSyncPreference.LOCAL_FIRST -> false
            CrsSyncPreference.PLATFORM_FIRST -> {
                settings.platformSyncEnabled &&
                    crsPlatformSyncState.latestBiotimeSnapshot != null
            }
            // The platform must also be at least as new as the newest local sync, or there must be
            // no local sync at all. Example: a local sync at 1000 and a platform anchor at 900
            // gives false; an anchor at 1000 gives true, because ties go to the platform.
            CrsSyncPreference.NEWEST_AVAILABLE -> {
                settings.platformSyncEnabled &&
                    crsPlatformSyncState.latestBiotimeSnapshot != null &&
                    (
                        latestLocalSourceSyncEpochMillis == null ||
                            (explicitPlatformAssessmentEpochMillis ?: crsPlatformSyncState.latestBiotimeSnapshot.receivedAtEpochMillis) >= latestLocalSourceSyncEpochMillis
                        )
            }
        }
        crsPlatformSyncState.latestBiotimeSnapshot?.let { platformSnapshot ->
            if (shouldUsePlatformBioTime) {
                // Keeps every other computed field through copy but takes the platform's bio time
                // and recomputes the offset against the current clock. Confidence is raised to at
                // least 72: a local 60 becomes 72, while a local 85 stays 85.
                bioTime = bioTime.copy(
                    bioTime = platformSnapshot.bioTimeNow,
                    offsetMinutes = TimeUtils.minutesBetween(now.toLocalTime(), platformSnapshot.bioTimeNow),
                    confidence = max(bioTime.confidence, 72)
                )
            }
        }
        // Reads offsetMinutes after any platform override, so the sync choice above also moves the
        // CRS score. The sleep regularity score is passed again as the seven-day consistency.
        val crs = container.calculateCrsUseCase(
            sleepRegularityScore = normalized.sleepRegularityScore,
            sleepDurationHours = normalized.sleepDurationHours,
            bioTimeOffsetMinutes = bioTime.offsetMinutes,
            lightExposureScore = normalized.lightExposureScore,
            morningLightExposureScore = normalized.morningLightExposureScore,
            eveningLightExposureScore = normalized.eveningLightExposureScore,
            activityTimingScore = normalized.activityTimingScore,
            stepsCount = normalized.stepsCount,
            activityMinutes = normalized.activityMinutes,
            hrvScore = normalized.hrvScore,
            dayHrvScore = normalized.dayHrvScore,
            nightHrvScore = normalized.nightHrvScore,
            restingHeartRateScore = normalized.restingHeartRateScore,
            sevenDayRhythmConsistency = normalized.sleepRegularityScore,
            sleepMidpoint = normalized.sleepMidpoint,
            adaptiveWeights = adaptiveCrsWeights
        )
        // Phase comes from the final bio time, which may be the platform value.
        val phase = container.detectCircadianPhaseUseCase(bioTime.bioTime)
        val sleepWindow = container.predictSleepWindowUseCase(
            now = now.toLocalTime(),
            bioTime = bioTime.bioTime,
            chronotype = chronotype,
            sleepDurationHours = normalized.sleepDurationHours,
            sleepRegularityScore = normalized.sleepRegularityScore
        )
        // A blank alarm target or one that LocalTime.parse rejects becomes null rather than
        // throwing. For example, "7:00" fails ISO parsing, which needs "07:00", so the bedtime is
        // suggested without a wake target.
        val bedtime = container.suggestBedtimeUseCase(
            history = history,
            chronotype = chronotype,
            desiredWakeTime = settings.alarmTargetTime.ifBlank { null }?.let {
                runCatching { LocalTime.parse(it) }.getOrNull()
            },
            predictedSleepWindowStart = sleepWindow.start
        )
        // Mood takes the CRS score and the possibly overridden offset, so it must run after both.
        val mood = container.estimateMoodUseCase(
            crsScore = crs.score,
            bioTimeOffsetMinutes = bioTime.offsetMinutes,
            sleepDurationHours = normalized.sleepDurationHours,
            sleepRegularityScore = normalized.sleepRegularityScore,
            currentPhase = phase,
            fatigue = dailyInputs.fatigue,
            stress = dailyInputs.stress,
            calmTension = dailyInputs.calmTension,
            mentalClarity = dailyInputs.mentalClarity,
            currentMood = dailyInputs.currentMood,
            lightExposureScore = normalized.lightExposureScore,
            activityTimingScore = normalized.activityTimingScore,
            hrvScore = normalized.hrvScore,
            sevenDayStability = normalized.sleepRegularityScore
        )
        // Data quality sees only four of the normalised scores, wrapped in a SensorSnapshot, along
        // with the raw source statuses and daily inputs.
        val dataQuality = container.computeDataQualityUseCase(
            sourceStatuses = sourceStatuses,
            inputs = dailyInputs,
            snapshot = SensorSnapshot(
                lightExposureScore = normalized.lightExposureScore,
                activityTimingScore = normalized.activityTimingScore,
                hrvScore = normalized.hrvScore,
                restingHeartRateScore = normalized.restingHeartRateScore,
                lastUpdatedEpochMillis = latestSourceSyncEpochMillis
            )
        )
        // Sleep pressure is computed inline from the predicted sleep window, so it must follow
        // predictSleepWindowUseCase.
        val insights = container.buildInsightsUseCase(
            crsResult = crs,
            bioTimeComputation = bioTime,
            normalisedRhythmInput = normalized,
            moodEstimate = mood,
            sleepPressureLabel = container.estimateSleepPressureUseCase(
                now = now.toLocalTime(),
                predictedSleepWindow = sleepWindow,
                sleepDurationHours = normalized.sleepDurationHours
            ),
            dataQuality = dataQuality,
            sleepDurationHours = normalized.sleepDurationHours,
            language = settings.language
        )
        // The first insight is the headline; an empty insight list gives an empty string rather
        // than null.
        val focus = insights.firstOrNull().orEmpty()
        // Takes the first insight that starts with a daily-action prefix and keeps the trimmed
        // text after its first colon, e.g. "One step today: Walk outside" becomes "Walk outside".
        // When no insight matches, the offset and data quality choose a built-in line.
        val coach = insights
            .firstOrNull { isDailyActionInsight(it) }
            ?.substringAfter(":")
            ?.trim()
            ?: defaultDailyCoach(
                language = settings.language,
                offsetMinutes = bioTime.offsetMinutes,
                dataQualityScore = dataQuality.score
            )
        // Counts which of the 13 normalised fields are present, giving 0 to 13; this count drives
        // both the calibration and source lines.
        val signalCount = listOf(
            normalized.sleepMidpoint,
            normalized.sleepDurationHours,
            normalized.sleepRegularityScore,
            normalized.lightExposureScore,
            normalized.morningLightExposureScore,
            normalized.eveningLightExposureScore,
            normalized.activityTimingScore,
            normalized.stepsCount,
            normalized.activityMinutes,
            normalized.hrvScore,
            normalized.dayHrvScore,
            normalized.nightHrvScore,
            normalized.restingHeartRateScore
        ).count { it != null }
        // Distinct dates, so several summaries for one date count as a single day.
        val historyDays = history.map { it.date }.distinct().size
        // Every text is formatted in the settings language and clock style. The bedtime falls back
        // to a fixed label when the use case returns null or has no suggested bedtime.
        return BioTimeSurfaceSnapshot(
            language = settings.language,
            crs = stringsProvider.get(StringKey.LABEL_CRS, settings.language) + " " + crs.score,
            bioTime = TimeUtils.formatTime(bioTime.bioTime, settings.use24HourTime),
            standardTime = TimeUtils.formatTime(now.toLocalTime(), settings.use24HourTime),
            phase = stringsProvider.phaseLabel(phase, settings.language),
            mood = stringsProvider.moodLabel(mood.label, settings.language),
            sleepWindow = stringsProvider.get(StringKey.LABEL_PREDICTED_SLEEP_WINDOW, settings.language) +
                " " +
                TimeUtils.formatTime(sleepWindow.start, settings.use24HourTime) +
                "-" +
                TimeUtils.formatTime(sleepWindow.end, settings.use24HourTime),
            bedtime = bedtime?.suggestedBedtime
                ?.let { TimeUtils.formatTime(it, settings.use24HourTime) }
                ?: fallbackBedtimeLabel(settings.language),
            updatedAt = updatedLabel(
                language = settings.language,
                epochMillis = System.currentTimeMillis(),
                use24HourTime = settings.use24HourTime
            ),
            insight = focus,
            dailyCoach = coach,
            offsetSummary = offsetSummary(bioTime.offsetMinutes, settings.language),
            calibrationLine = calibrationSummary(
                historyDays = historyDays,
                signalCount = signalCount,
                dataQualityScore = dataQuality.score,
                language = settings.language
            ),
            sourceLine = sourceSummary(signalCount, settings.language)
        )
    }

    /**
     * Branch order matters: low data quality is checked first and wins over any offset. A score of
     * 50 with a +180 offset gives the sleep-and-wake line; a score of 80 with the same offset
     * gives the morning-light line. Offsets of exactly ±120 fall through to the calm-evening line.
     */
    fun defaultDailyCoach(
        language: LocalisationLanguage,
        offsetMinutes: Int,
        dataQualityScore: Int
    ): String = when {
        dataQualityScore < 55 -> when (language) {
            LocalisationLanguage.CZECH -> "Dnes doplňte jen spánek a probuzení."
            LocalisationLanguage.HUNGARIAN -> "Ma csak az alvást és ébredést add meg."
            LocalisationLanguage.SPANISH -> "Hoy añade solo sueño y despertar."
            LocalisationLanguage.ENGLISH -> "Add only your sleep and wake-up times today."
        }
        offsetMinutes > 120 -> when (language) {
            LocalisationLanguage.CZECH -> "Ranní venkovní světlo do hodiny po probuzení."
            LocalisationLanguage.HUNGARIAN -> "Reggeli kinti fény egy órán belül."
            LocalisationLanguage.SPANISH -> "Luz exterior dentro de una hora al despertar."
            LocalisationLanguage.ENGLISH -> "Spend 20 minutes outside within one hour of waking."
        }
        offsetMinutes < -120 -> when (language) {
            LocalisationLanguage.CZECH -> "Jemné jasné světlo pozdě odpoledne."
            LocalisationLanguage.HUNGARIAN -> "Gyengéd erős fény késő délután."
            LocalisationLanguage.SPANISH -> "Luz suave y brillante al final de la tarde."
            LocalisationLanguage.ENGLISH -> "Use gentle bright light for 20 minutes in the late afternoon."
        }
        else -> when (language) {
            LocalisationLanguage.CZECH -> "Dnes nechte poslední hodinu klidnou."
            LocalisationLanguage.HUNGARIAN -> "Ma az utolsó óra legyen nyugodt."
            LocalisationLanguage.SPANISH -> "Mantén tranquila la última hora de hoy."
            LocalisationLanguage.ENGLISH -> "Keep the last hour before bed calm tonight."
        }
    }

    /**
     * Exact, case-sensitive prefix match, so an insight is used as the daily coach only if
     * buildInsightsUseCase emits one of these strings verbatim. All prefixes end in a colon, which
     * the coach extraction in load splits on.
     */
    fun isDailyActionInsight(insight: String): Boolean {
        val prefixes = listOf(
            "One step today:",
            "Today's one action:",
            "Jeden krok dnes:",
            "Mai egy lépés:",
            "Un paso hoy:"
        )
        return prefixes.any { insight.startsWith(it) }
    }

    /**
     * Offsets under 15 minutes either way read as close to clock time, so zero never reaches the
     * earlier branch. Otherwise the sign picks later or earlier, and the magnitude is split into
     * hours and minutes. Examples: -95 gives "About 1h 35m earlier", 120 gives "About 2h later"
     * and 30 gives "About 30m later".
     */
    fun offsetSummary(offsetMinutes: Int, language: LocalisationLanguage): String {
        val magnitudeMinutes = abs(offsetMinutes)
        if (magnitudeMinutes < 15) {
            return when (language) {
                LocalisationLanguage.CZECH -> "Blízko hodinovému času"
                LocalisationLanguage.HUNGARIAN -> "Közel az óra szerinti időhöz"
                LocalisationLanguage.SPANISH -> "Cerca de la hora del reloj"
                LocalisationLanguage.ENGLISH -> "Close to clock time"
            }
        }
        val hours = magnitudeMinutes / 60
        val minutes = magnitudeMinutes % 60
        val durationLabel = when {
            hours > 0 && minutes > 0 -> "${hours}h ${minutes}m"
            hours > 0 -> "${hours}h"
            else -> "${minutes}m"
        }
        return if (offsetMinutes > 0) {
            when (language) {
                LocalisationLanguage.CZECH -> "Asi o $durationLabel později"
                LocalisationLanguage.HUNGARIAN -> "Kb. $durationLabel később"
                LocalisationLanguage.SPANISH -> "Aprox. $durationLabel más tarde"
                LocalisationLanguage.ENGLISH -> "About $durationLabel later"
            }
        } else {
            when (language) {
                LocalisationLanguage.CZECH -> "Asi o $durationLabel dříve"
                LocalisationLanguage.HUNGARIAN -> "Kb. $durationLabel korábban"
                LocalisationLanguage.SPANISH -> "Aprox. $durationLabel más temprano"
                LocalisationLanguage.ENGLISH -> "About $durationLabel earlier"
            }
        }
    }

    /**
     * Reads steady only when all three thresholds hold. Otherwise the day number is clamped to 1
     * to 7, so 0 history days shows day 1, and 12 days with a quality score of 60 shows day 7.
     */
    fun calibrationSummary(
        historyDays: Int,
        signalCount: Int,
        dataQualityScore: Int,
        language: LocalisationLanguage
    ): String {
        return if (historyDays >= 7 && signalCount >= 4 && dataQualityScore >= 70) {
            when (language) {
                LocalisationLanguage.CZECH -> "Kalibrace vypadá stabilně"
                LocalisationLanguage.HUNGARIAN -> "A kalibráció stabilnak tűnik"
                LocalisationLanguage.SPANISH -> "La calibración parece estable"
                LocalisationLanguage.ENGLISH -> "Calibration looks steady"
            }
        } else {
            val dayNumber = historyDays.coerceIn(1, 7)
            when (language) {
                LocalisationLanguage.CZECH -> "Kalibrace: den $dayNumber z 7"
                LocalisationLanguage.HUNGARIAN -> "Kalibráció: $dayNumber. nap / 7"
                LocalisationLanguage.SPANISH -> "Calibración: día $dayNumber de 7"
                LocalisationLanguage.ENGLISH -> "Calibration: day $dayNumber of 7"
            }
        }
    }

    /**
     * Inserts the count as is, with no singular or plural handling in any language.
     */
    fun sourceSummary(count: Int, language: LocalisationLanguage): String = when (language) {
        LocalisationLanguage.CZECH -> "Aktivní rytmické signály: $count"
        LocalisationLanguage.HUNGARIAN -> "Aktív ritmusjelek: $count"
        LocalisationLanguage.SPANISH -> "Señales de ritmo activas: $count"
        LocalisationLanguage.ENGLISH -> "Active rhythm signals: $count"
    }

    /**
     * Converts the epoch time in the device's default time zone, so the label follows the phone's
     * current zone.
     */
    fun updatedLabel(
        language: LocalisationLanguage,
        epochMillis: Long,
        use24HourTime: Boolean
    ): String {
        val time = Instant.ofEpochMilli(epochMillis)
            .atZone(ZoneId.systemDefault())
            .toLocalTime()
        val formattedTime = TimeUtils.formatTime(time, use24HourTime)
        return when (language) {
            LocalisationLanguage.CZECH -> "Aktualizováno $formattedTime"
            LocalisationLanguage.HUNGARIAN -> "Frissítve $formattedTime"
            LocalisationLanguage.SPANISH -> "Actualizado $formattedTime"
            LocalisationLanguage.ENGLISH -> "Updated $formattedTime"
        }
    }

    /**
     * Used in load when no suggested bedtime is available.
     */
    fun fallbackBedtimeLabel(language: LocalisationLanguage): String = when (language) {
        LocalisationLanguage.CZECH -> "Je potřeba více historie"
        LocalisationLanguage.HUNGARIAN -> "Több előző adat kell"
        LocalisationLanguage.SPANISH -> "Hace falta más historial"
        LocalisationLanguage.ENGLISH -> "More history needed"
    }
}
