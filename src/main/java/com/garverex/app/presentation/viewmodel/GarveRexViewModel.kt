/*
 * Turns a ticking clock, settings, stored check-in inputs, normalised rhythm input, source
 * statuses, recent daily snapshots, platform sync state and adaptive CRS weights into one screen
 * state exposed as a StateFlow. Each emission runs the estimation use cases in a fixed order,
 * because later ones consume earlier results: chronotype, BioTime, CRS, phase, sleep window, sleep
 * pressure, data quality, mood, mind state, insights and guidance. Private builders and top-level
 * label functions then render the results as text in four languages. Before a state reaches the
 * UI, a summary snapshot and updated adaptive weights are written back to the repository. A
 * separate form flow holds manual check-in edits until they are saved.
 */
package com.garverex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.data.repository.GarveRexRepository
import com.garverex.app.domain.model.AdaptiveCrsWeights
import com.garverex.app.domain.model.AppSettings
import com.garverex.app.domain.model.BioTimeComputation
import com.garverex.app.domain.model.ChronotypeMode
import com.garverex.app.domain.model.CrsSyncPreference
import com.garverex.app.domain.model.CurrentActivityGuidanceType
import com.garverex.app.domain.model.CurrentActivityTask
import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.DataQuality
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.HealthCheckInDirection
import com.garverex.app.domain.model.HealthCheckInLevel
import com.garverex.app.domain.model.HealthCheckInSuggestion
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.MentalExerciseGuidance
import com.garverex.app.domain.model.MentalExercisePractice
import com.garverex.app.domain.model.MentalExerciseReadinessStatus
import com.garverex.app.domain.model.MentalExerciseReadinessWindow
import com.garverex.app.domain.model.MentalExerciseWindowType
import com.garverex.app.domain.model.MindStateEstimate
import com.garverex.app.domain.model.MindStateLabel
import com.garverex.app.domain.model.MoodEstimate
import com.garverex.app.domain.model.MoodLabel
import com.garverex.app.domain.model.NormalisedRhythmInput
import com.garverex.app.domain.model.SensorSnapshot
import com.garverex.app.domain.usecase.BuildInsightsUseCase
import com.garverex.app.domain.usecase.CalculateBioTimeUseCase
import com.garverex.app.domain.usecase.CalculateCrsUseCase
import com.garverex.app.domain.usecase.ComputeDataQualityUseCase
import com.garverex.app.domain.usecase.DetectCircadianPhaseUseCase
import com.garverex.app.domain.usecase.EstimateChronotypeUseCase
import com.garverex.app.domain.usecase.EstimateMindStateUseCase
import com.garverex.app.domain.usecase.EstimateMoodUseCase
import com.garverex.app.domain.usecase.EstimateSleepPressureUseCase
import com.garverex.app.domain.usecase.PredictSleepWindowUseCase
import com.garverex.app.domain.usecase.SuggestBedtimeUseCase
import com.garverex.app.domain.usecase.SuggestCurrentActivityGuidanceUseCase
import com.garverex.app.domain.usecase.SuggestHealthCheckInUseCase
import com.garverex.app.domain.usecase.SuggestMentalExerciseGuidanceUseCase
import com.garverex.app.domain.usecase.UpdateAdaptiveCrsWeightsUseCase
import com.garverex.app.presentation.event.GarveRexEvent
import com.garverex.app.presentation.event.InputField
import com.garverex.app.presentation.state.GarveRexUiState
import com.garverex.app.util.DateUtils
import com.garverex.app.util.TimeUtils
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Holds the repository and one use case per estimate. The uiState pipeline calls each use case
 * once per emission and keeps no result in a field between emissions, so every output is
 * recomputed from the current source values and nothing carries over from the previous tick except
 * what the repository persisted.
 */
class GarveRexViewModel(
    private val repository: GarveRexRepository,
    private val stringsProvider: StringsProvider,
    private val calculateBioTimeUseCase: CalculateBioTimeUseCase,
    private val calculateCrsUseCase: CalculateCrsUseCase,
    private val detectCircadianPhaseUseCase: DetectCircadianPhaseUseCase,
    private val predictSleepWindowUseCase: PredictSleepWindowUseCase,
    private val estimateChronotypeUseCase: EstimateChronotypeUseCase,
    private val estimateMindStateUseCase: EstimateMindStateUseCase,
    private val estimateMoodUseCase: EstimateMoodUseCase,
    private val estimateSleepPressureUseCase: EstimateSleepPressureUseCase,
    private val computeDataQualityUseCase: ComputeDataQualityUseCase,
    private val buildInsightsUseCase: BuildInsightsUseCase,
    private val suggestCurrentActivityGuidanceUseCase: SuggestCurrentActivityGuidanceUseCase,
    private val suggestMentalExerciseGuidanceUseCase: SuggestMentalExerciseGuidanceUseCase,
    private val suggestBedtimeUseCase: SuggestBedtimeUseCase,
    private val suggestHealthCheckInUseCase: SuggestHealthCheckInUseCase,
    private val updateAdaptiveCrsWeightsUseCase: UpdateAdaptiveCrsWeightsUseCase,
) : ViewModel() {
    /**
     * Clock source for the pipeline. The init loop writes a fresh LocalDateTime here each second,
     * and because this flow is one of the combined sources, each new value re-runs every estimate
     * even when no other data changed.
     */
    private val nowFlow = MutableStateFlow(LocalDateTime.now())

    /**
     * Editable check-in form. onEvent and updateSlider replace it with modified copies, init seeds
     * it from the latest stored inputs, and saveInputs writes it to the repository. The pipeline
     * reads it only through .value as a fallback and does not combine it, so a form edit alone
     * triggers no recomputation. The edit shows up at the next clock tick, and only when no stored
     * inputs exist.
     */
    internal val _manualInputs = MutableStateFlow(DailyInputs())
    /**
     * Read-only view of the form for the UI; writes go through onEvent or the text setters.
     */
    val manualInputs: StateFlow<DailyInputs> = _manualInputs
    /**
     * Two nested triple combines feed the outer combine, keeping it at four typed sources, and
     * pack their values into BaseInputs and RhythmInputs. combine emits nothing until every source
     * has emitted once, so the UI sees the empty GarveRexUiState() initial value until then. A
     * null normalised input is replaced by a record whose listed fields are null, so the body
     * never null-checks the record itself. With WhileSubscribed(5_000) the whole chain, including
     * the persistence in onEach, runs only while collected and stops five seconds after the last
     * collector leaves.
     */
    val uiState: StateFlow<GarveRexUiState> = combine(
        combine(
            nowFlow,
            repository.observeSettings(),
            repository.observeLatestInputs(),
        ) { now, settings, inputs ->
            BaseInputs(now, settings, inputs)
        },
        combine(
            repository.observeNormalisedRhythmInput(),
            repository.observeSourceStatuses(),
            repository.observeRecentDailySummarySnapshots(limit = CALIBRATION_DAYS * 2),
        ) { normalisedInput, sourceStatuses, recentSnapshots ->
            RhythmInputs(
                normalisedInput ?: NormalisedRhythmInput(
                    sleepMidpoint = null,
                    sleepDurationHours = null,
                    sleepRegularityScore = null,
                    lightExposureScore = null,
                    activityTimingScore = null,
                    hrvScore = null,
                    restingHeartRateScore = null,
                ),
                sourceStatuses,
                recentSnapshots,
            )
        },
        repository.observeCrsPlatformSyncState(),
        repository.observeAdaptiveCrsWeights(),
    ) { baseInputs, rhythmInputs, crsPlatformSyncState, adaptiveCrsWeights ->
        val garveRexInputs = GarveRexInputs(
            now = baseInputs.now,
            settings = baseInputs.settings,
            inputs = baseInputs.inputs,
            normalisedInput = rhythmInputs.normalisedInput,
            sourceStatuses = rhythmInputs.sourceStatuses,
            recentSnapshots = rhythmInputs.recentSnapshots,
        )
        // The merged record is unpacked straight into locals, and every estimate below reads these
        // values, so all results in one emission describe the same instant and the same source
        // data.
        val now = garveRexInputs.now
        val settings = garveRexInputs.settings
        val inputs = garveRexInputs.inputs
        val normalisedInput = garveRexInputs.normalisedInput
        val sourceStatuses = garveRexInputs.sourceStatuses
        val recentSnapshots = garveRexInputs.recentSnapshots
        // Stored inputs take precedence. The in-memory form values feed chronotype, mood and data
        // quality only when the repository has no latest inputs, so unsaved slider edits change
        // the estimates only in that case.
        val effectiveInputs = inputs ?: _manualInputs.value
        // The manual chronotype override is passed only in MANUAL mode. In any other mode takeIf
        // yields null and the use case works from the sleep midpoint and the morning alertness and
        // evening energy ratings.
        val chronotype = estimateChronotypeUseCase(
            override = settings.manualChronotypeOverride.takeIf {
                settings.chronotypeMode == ChronotypeMode.MANUAL
            },
            sleepMidpoint = normalisedInput.sleepMidpoint,
            morningAlertness = effectiveInputs.morningAlertness,
            eveningEnergy = effectiveInputs.eveningEnergy,
        )
        // Local BioTime estimate from the normalised signals and the adaptive weights. The
        // perceived jet lag rating is scaled by 5 into a phase adjustment in minutes, so a rating
        // of 6 asks for a 30-minute shift and 0 asks for none.
        val localBioTime = calculateBioTimeUseCase(
            now = now,
            chronotype = chronotype,
            sleepMidpoint = normalisedInput.sleepMidpoint,
            sleepDurationHours = normalisedInput.sleepDurationHours,
            sleepRegularityScore = normalisedInput.sleepRegularityScore,
            lightExposureScore = normalisedInput.lightExposureScore,
            morningLightExposureScore = normalisedInput.morningLightExposureScore,
            eveningLightExposureScore = normalisedInput.eveningLightExposureScore,
            activityTimingScore = normalisedInput.activityTimingScore,
            stepsCount = normalisedInput.stepsCount,
            activityMinutes = normalisedInput.activityMinutes,
            hrvScore = normalisedInput.hrvScore,
            dayHrvScore = normalisedInput.dayHrvScore,
            nightHrvScore = normalisedInput.nightHrvScore,
            restingHeartRateScore = normalisedInput.restingHeartRateScore,
            manualPhaseAdjustmentMinutes = effectiveInputs.perceivedJetLag * 5,
            adaptiveWeights = adaptiveCrsWeights,
        )
        // Decides whether the platform's BioTime replaces the local one. The newest
        // lastSyncEpochMillis among non-platform sources is taken as the latest device sync; it is
        // null when no such source has a sync time. The platform sync preference then picks which
        // rule applies.
        val useCrsPlatformBioTime = sourceStatuses
            .filter { it.type != DataSourceType.CRS_PLATFORM_SYNC }
            .mapNotNull { it.lastSyncEpochMillis }
            .maxOrNull()
            .let { latestDeviceSync ->
                when (settings.platformSyncPreference) {
                    // Local-first never uses the platform value, whatever the sync state holds.
                    CrsSyncPreference.LOCAL_FIRST -> false
                    // Platform-first uses it whenever sync is enabled and a snapshot exists,
                    // however old the snapshot is compared with device data.
                    CrsSyncPreference.PLATFORM_FIRST -> settings.platformSyncEnabled && crsPlatformSyncState.latestBiotimeSnapshot != null
                    // Newest-available needs the same two conditions as platform-first and then
                    // also compares timestamps.
                    CrsSyncPreference.NEWEST_AVAILABLE -> {
                        if (!settings.platformSyncEnabled || crsPlatformSyncState.latestBiotimeSnapshot == null) {
                            false
                        } else {
                            // The anchor update time is preferred; the receipt time is used only
                            // when the anchor time is null.
                            val platformSyncedAt = crsPlatformSyncState.latestBiotimeSnapshot.anchorUpdatedAtEpochMillis
                                ?: crsPlatformSyncState.latestBiotimeSnapshot.receivedAtEpochMillis
                            // Ties go to the platform: with a device sync at 1_000 ms, a platform
                            // time of 1_000 selects the platform and 999 keeps the local estimate.
                            // With no device sync time at all the platform wins.
                            latestDeviceSync == null || platformSyncedAt >= latestDeviceSync
                        }
                    }
                }
            }
        // The snapshot null check is repeated here so that the compiler treats it as non-null
        // inside the branch.
        val bioTime = if (
            useCrsPlatformBioTime &&
            crsPlatformSyncState.latestBiotimeSnapshot != null
        ) {
            val synced = crsPlatformSyncState.latestBiotimeSnapshot
            // Only time, offset, confidence and explanation are replaced; every other field comes
            // from the local computation. The offset is recomputed between wall-clock time and the
            // platform time, confidence is floored at 72 (local 60 becomes 72, local 85 stays 85),
            // and the explanation becomes the platform line plus at most the first three local
            // lines.
            localBioTime.copy(
                bioTime = synced.bioTimeNow,
                offsetMinutes = TimeUtils.minutesBetween(now.toLocalTime(), synced.bioTimeNow),
                confidence = maxOf(localBioTime.confidence, 72),
                explanation = listOf("CRS platform BioTime is currently preferred for display.") + localBioTime.explanation.take(3),
            )
        } else {
            localBioTime
        }
        // CRS takes the offset of the BioTime chosen above, so a platform override also moves CRS
        // and every later estimate built on it. sleepRegularityScore is passed a second time as
        // the seven-day rhythm consistency.
        val crs = calculateCrsUseCase(
            sleepRegularityScore = normalisedInput.sleepRegularityScore,
            sleepDurationHours = normalisedInput.sleepDurationHours,
            bioTimeOffsetMinutes = bioTime.offsetMinutes,
            lightExposureScore = normalisedInput.lightExposureScore,
            morningLightExposureScore = normalisedInput.morningLightExposureScore,
            eveningLightExposureScore = normalisedInput.eveningLightExposureScore,
            activityTimingScore = normalisedInput.activityTimingScore,
            stepsCount = normalisedInput.stepsCount,
            activityMinutes = normalisedInput.activityMinutes,
            hrvScore = normalisedInput.hrvScore,
            dayHrvScore = normalisedInput.dayHrvScore,
            nightHrvScore = normalisedInput.nightHrvScore,
            restingHeartRateScore = normalisedInput.restingHeartRateScore,
            sevenDayRhythmConsistency = normalisedInput.sleepRegularityScore,
            sleepMidpoint = normalisedInput.sleepMidpoint,
            adaptiveWeights = adaptiveCrsWeights,
        )
        // Phase comes from the chosen BioTime, not the local one; the sleep window and both
        // guidance use cases read the same value.
        val phase = detectCircadianPhaseUseCase(bioTime.bioTime)
        // The predicted window must exist before the bedtime suggestion, which takes its start,
        // and before sleep pressure, which takes the whole window.
        val sleepWindow = predictSleepWindowUseCase(
            now = now.toLocalTime(),
            bioTime = bioTime.bioTime,
            chronotype = chronotype,
            sleepDurationHours = normalisedInput.sleepDurationHours,
            sleepRegularityScore = normalisedInput.sleepRegularityScore,
        )
        // A blank alarm target gives no desired wake time, and a non-blank one that parseTime
        // cannot read gives null too, so "7:00" without a leading zero is dropped while "07:00" is
        // used.
        val desiredWakeTime = settings.alarmTargetTime.takeIf { it.isNotBlank() }?.let(::parseTime)
        // The suggestion may be null. Every use below then falls back: empty bedtime text, null
        // minute value, zero confidence, empty explanation and an empty reminder summary.
        val bedtimeSuggestion = suggestBedtimeUseCase(
            history = recentSnapshots,
            chronotype = chronotype,
            desiredWakeTime = desiredWakeTime,
            predictedSleepWindowStart = sleepWindow.start,
        )
        // Sleep pressure depends on BioTime only through the predicted window, so a platform
        // override reaches it indirectly.
        val sleepPressure = estimateSleepPressureUseCase(
            now = now.toLocalTime(),
            predictedSleepWindow = sleepWindow,
            sleepDurationHours = normalisedInput.sleepDurationHours,
        )
        // Unlike the platform choice above, the snapshot's last update time is the newest sync
        // across all sources, the platform sync source included.
        val dataQuality = computeDataQualityUseCase(
            sourceStatuses = sourceStatuses,
            inputs = effectiveInputs,
            snapshot = SensorSnapshot(
                lightExposureScore = normalisedInput.lightExposureScore,
                activityTimingScore = normalisedInput.activityTimingScore,
                hrvScore = normalisedInput.hrvScore,
                restingHeartRateScore = normalisedInput.restingHeartRateScore,
                lastUpdatedEpochMillis = sourceStatuses.mapNotNull { it.lastSyncEpochMillis }.maxOrNull(),
            ),
        )
        // Mood mixes derived scores with the manual fatigue, stress, calm-tension, clarity and
        // mood ratings from effectiveInputs; sleepRegularityScore again stands in for seven-day
        // stability.
        val mood = estimateMoodUseCase(
            crsScore = crs.score,
            bioTimeOffsetMinutes = bioTime.offsetMinutes,
            sleepDurationHours = normalisedInput.sleepDurationHours,
            sleepRegularityScore = normalisedInput.sleepRegularityScore,
            currentPhase = phase,
            fatigue = effectiveInputs.fatigue,
            stress = effectiveInputs.stress,
            calmTension = effectiveInputs.calmTension,
            mentalClarity = effectiveInputs.mentalClarity,
            currentMood = effectiveInputs.currentMood,
            lightExposureScore = normalisedInput.lightExposureScore,
            activityTimingScore = normalisedInput.activityTimingScore,
            hrvScore = normalisedInput.hrvScore,
            sevenDayStability = normalisedInput.sleepRegularityScore,
        )
        // Needs mood, phase, sleep pressure and the data quality score, so it must run after all
        // four.
        val mindState = estimateMindStateUseCase(
            normalisedRhythmInput = normalisedInput,
            moodEstimate = mood,
            phase = phase,
            sleepPressureLabel = sleepPressure,
            dataQualityScore = dataQuality.score,
        )
        // Insights come back in the selected language; the daily coach later searches them for a
        // one-step action line.
        val baseInsights = buildInsightsUseCase(
            crsResult = crs,
            bioTimeComputation = bioTime,
            normalisedRhythmInput = normalisedInput,
            moodEstimate = mood,
            sleepPressureLabel = sleepPressure,
            dataQuality = dataQuality,
            sleepDurationHours = normalisedInput.sleepDurationHours,
            language = settings.language,
        )
        // With the platform override the list becomes the platform line plus the first three base
        // insights, at most four entries, so a base insight at the fourth position or later no
        // longer reaches the daily coach.
        val insights = if (useCrsPlatformBioTime && crsPlatformSyncState.latestBiotimeSnapshot != null) {
            listOf("CRS platform BioTime is currently preferred for display.") + baseInsights.take(3)
        } else {
            baseInsights
        }
        // Activity guidance is computed on every emission; the reminders setting below only
        // decides whether its text reaches the state.
        val currentActivityGuidance = suggestCurrentActivityGuidanceUseCase(
            bioTime = bioTime.bioTime,
            phase = phase,
            chronotype = chronotype,
            moodEnergy = mood.energy,
            crsScore = crs.score,
            dataQualityScore = dataQuality.score,
        )
        // A non-null check-in suggestion both shows the health card and marks the mental exercise
        // guidance as recovery sensitive.
        val healthCheckInSuggestion = suggestHealthCheckInUseCase(recentSnapshots)
        val mentalExerciseGuidance = suggestMentalExerciseGuidanceUseCase(
            bioTime = bioTime.bioTime,
            phase = phase,
            moodEnergy = mood.energy,
            moodStability = mood.stability,
            crsScore = crs.score,
            dataQualityScore = dataQuality.score,
            sleepPressureLabel = sleepPressure,
            mindStateEstimate = mindState,
            recoverySensitive = healthCheckInSuggestion != null,
        )
        // The signal count and the history length feed only the calibration card.
        val activeSignalCount = activeRhythmSignalCount(normalisedInput)
        // Distinct dates among the recent snapshots, so several snapshots written on one day count
        // once; with the query limit of CALIBRATION_DAYS * 2 the result is at most 14.
        val historyDays = recentSnapshots.map { it.date }.distinct().size
        val whyBioTime = buildWhyBioTime(
            language = settings.language,
            bioTime = bioTime,
            normalisedInput = normalisedInput,
            dataQuality = dataQuality,
            sourceStatuses = sourceStatuses,
            usePlatformBioTime = useCrsPlatformBioTime,
        )
        val dailyCoach = buildDailyCoach(
            language = settings.language,
            insights = insights,
            offsetMinutes = bioTime.offsetMinutes,
            dataQuality = dataQuality,
            normalisedInput = normalisedInput,
        )
        val calibrationMode = buildCalibrationMode(
            language = settings.language,
            historyDays = historyDays,
            activeSignalCount = activeSignalCount,
            dataQuality = dataQuality,
        )
        // Assembles the screen state. showDailyCoach depends only on a non-blank action: an
        // insight that is just a prefix such as "One step today:" yields an empty action, which is
        // used instead of the fallback and hides the card. With rhythm guidance reminders off,
        // every guidance field is blank, empty or zero.
        val state = GarveRexUiState(
            standardTime = TimeUtils.formatDateTime(now, settings.use24HourTime),
            dateText = DateUtils.formatDisplay(now.toLocalDate()),
            bioTime = TimeUtils.formatTime(bioTime.bioTime, settings.use24HourTime),
            bioTimeOffsetMinutes = bioTime.offsetMinutes,
            whyBioTimeTitle = whyBioTime.title,
            whyBioTimeBody = whyBioTime.body,
            whyBioTimeSignals = whyBioTime.signals,
            showDailyCoach = dailyCoach.action.isNotBlank(),
            dailyCoachTitle = dailyCoach.title,
            dailyCoachAction = dailyCoach.action,
            dailyCoachWhy = dailyCoach.why,
            showCalibrationMode = calibrationMode.show,
            calibrationModeTitle = calibrationMode.title,
            calibrationModeBody = calibrationMode.body,
            calibrationProgressLabel = calibrationMode.progressLabel,
            calibrationProgress = calibrationMode.progress,
            circadianPhase = phase,
            crsScore = crs.score,
            crsLabel = crs.label,
            sleepPressureLabel = sleepPressure,
            predictedSleepWindow = "${TimeUtils.formatTime(sleepWindow.start, settings.use24HourTime)} - ${TimeUtils.formatTime(sleepWindow.end, settings.use24HourTime)}",
            sleepWindowConfidence = sleepWindow.confidence,
            suggestedBedtime = bedtimeSuggestion?.let { TimeUtils.formatTime(it.suggestedBedtime, settings.use24HourTime) }.orEmpty(),
            suggestedBedtimeMinutes = bedtimeSuggestion?.suggestedBedtime?.let(TimeUtils::localTimeToMinutes),
            bedtimeSuggestionConfidence = bedtimeSuggestion?.confidence ?: 0,
            bedtimeSuggestionExplanation = bedtimeSuggestion?.explanation.orEmpty(),
            bedtimeReminderSummary = if (!settings.bedtimeReminderEnabled || bedtimeSuggestion == null) {
                ""
            } else {
                // A scheduled reminder time wins and is shown in the device's default zone.
                // Otherwise the time is the suggested bedtime minus the lead minutes, e.g. 23:00
                // with a 30-minute lead gives 22:30, and LocalTime wraps past midnight, so 00:15
                // with 30 gives 23:45.
                val reminderText = settings.bedtimeReminderScheduledEpochMillis?.let {
                    TimeUtils.formatTime(
                        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalTime(),
                        settings.use24HourTime,
                    )
                } ?: TimeUtils.formatTime(
                    bedtimeSuggestion.suggestedBedtime.minusMinutes(settings.bedtimeReminderLeadMinutes.toLong()),
                    settings.use24HourTime,
                )
                // Only the leading word is localised; the time format follows the 24-hour setting
                // in both branches above.
                when (settings.language) {
                    LocalisationLanguage.CZECH -> "Připomínka $reminderText"
                    LocalisationLanguage.HUNGARIAN -> "Emlékeztető $reminderText"
                    LocalisationLanguage.SPANISH -> "Recordatorio $reminderText"
                    LocalisationLanguage.ENGLISH -> "Reminder $reminderText"
                }
            },
            showCurrentActivityGuidance = settings.rhythmGuidanceRemindersEnabled,
            currentActivityGuidanceTitle = if (settings.rhythmGuidanceRemindersEnabled) currentActivityGuidanceTitle(settings.language, currentActivityGuidance.type) else "",
            currentActivityGuidanceBody = if (settings.rhythmGuidanceRemindersEnabled) currentActivityGuidanceBody(settings.language, currentActivityGuidance.type) else "",
            currentActivityGuidancePrimaryTask = if (settings.rhythmGuidanceRemindersEnabled) currentActivityTaskLabel(settings.language, currentActivityGuidance.primaryTask) else "",
            currentActivityGuidanceSupportingTasks = if (settings.rhythmGuidanceRemindersEnabled) currentActivityGuidance.supportingTasks.map { currentActivityTaskLabel(settings.language, it) } else emptyList(),
            currentActivityGuidanceConfidence = if (settings.rhythmGuidanceRemindersEnabled) currentActivityGuidance.confidence else 0,
            showMentalExerciseGuidance = settings.rhythmGuidanceRemindersEnabled,
            mentalExerciseGuidanceTitle = if (settings.rhythmGuidanceRemindersEnabled) mentalExerciseGuidanceTitle(settings.language, mentalExerciseGuidance.type) else "",
            mentalExerciseGuidanceBody = if (settings.rhythmGuidanceRemindersEnabled) mentalExerciseGuidanceBody(settings.language, mentalExerciseGuidance.type, mentalExerciseGuidance.mindStateEstimate, mentalExerciseGuidance.readinessWindow.recoverySensitive) else "",
            mentalExerciseStateSummary = if (settings.rhythmGuidanceRemindersEnabled) practiceReadinessSummary(settings.language, mentalExerciseGuidance) else "",
            mentalExerciseStateLikelihoods = if (settings.rhythmGuidanceRemindersEnabled) mentalExerciseSignalRows(settings.language, mentalExerciseGuidance, normalisedInput, settings.use24HourTime) else emptyList(),
            mentalExercisePrimaryPractice = if (settings.rhythmGuidanceRemindersEnabled) mentalExercisePracticeLabel(settings.language, mentalExerciseGuidance.primaryPractice) else "",
            mentalExerciseSupportingPractices = if (settings.rhythmGuidanceRemindersEnabled) mentalExerciseGuidance.supportingPractices.map { mentalExercisePracticeLabel(settings.language, it) } else emptyList(),
            mentalExerciseGuidanceConfidence = if (settings.rhythmGuidanceRemindersEnabled) mentalExerciseGuidance.confidence else 0,
            showHealthCheckInSuggestion = healthCheckInSuggestion != null,
            healthCheckInTitle = healthCheckInSuggestion?.let { healthSignalTitle(settings.language, it) }.orEmpty(),
            healthCheckInBody = healthCheckInSuggestion?.let { healthSignalBody(settings.language, it) }.orEmpty(),
            healthCheckInElevated = healthCheckInSuggestion?.level == HealthCheckInLevel.CHECK_IN,
            healthCheckInConfidence = healthCheckInSuggestion?.confidence ?: 0,
            nextAlarmSummary = settings.alarmScheduledEpochMillis?.let {
                // Epoch milliseconds are read in the device's default zone and only the time of
                // day is kept; without a scheduled alarm the summary is an empty string.
                val localTime = Instant.ofEpochMilli(it)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime()
                    .toLocalTime()
                "${when (settings.language) {
                    LocalisationLanguage.CZECH -> "Další budík"
                    LocalisationLanguage.HUNGARIAN -> "Következő ébresztő"
                    LocalisationLanguage.SPANISH -> "Siguiente alarma"
                    LocalisationLanguage.ENGLISH -> "Next alarm"
                }} ${TimeUtils.formatTime(localTime, settings.use24HourTime)}"
            }.orEmpty(),
            chronotype = chronotype,
            dataQualityLabel = dataQuality.label,
            dataQualityScore = dataQuality.score,
            moodLabel = mood.label,
            moodValence = mood.valence,
            moodEnergy = mood.energy,
            moodStability = mood.stability,
            moodConfidence = mood.confidence,
            moodSummary = buildMoodSummary(settings.language, mood),
            moodExplanation = mood.explanation,
            insights = insights,
            sourceStatuses = sourceStatuses,
            activeLanguage = settings.language,
            isLoading = false,
        )
        // The snapshot arguments are positional, so their order must match the
        // DailySummarySnapshot constructor. Clock times are stored as minutes of the day; a null
        // conversion for the current time or BioTime is stored as 0, while a missing sleep
        // midpoint stays null. When nextAdaptiveWeights is null nothing is written for the
        // weights.
        GarveRexRenderResult(
            state = state,
            snapshot = DailySummarySnapshot(
                now.toLocalDate(),
                TimeUtils.localTimeToMinutes(now.toLocalTime()) ?: 0,
                TimeUtils.localTimeToMinutes(bioTime.bioTime) ?: 0,
                bioTime.offsetMinutes,
                crs.score,
                TimeUtils.localTimeToMinutes(normalisedInput.sleepMidpoint),
                normalisedInput.sleepDurationHours,
                normalisedInput.lightExposureScore,
                normalisedInput.activityTimingScore,
                mood.valence,
                mood.energy,
                mood.stability,
                dataQuality.score,
            ),
            nextAdaptiveWeights = updateAdaptiveCrsWeightsUseCase(
                currentWeights = adaptiveCrsWeights,
                normalisedRhythmInput = normalisedInput,
                bioTimeOffsetMinutes = bioTime.offsetMinutes,
                dataQualityScore = dataQuality.score,
                date = now.toLocalDate(),
            ),
        )
    }.onEach { result ->
        // Persisting is best effort; a failure must not break the UI stream.
        runCatching {
            // Runs on every emission, so while the state is collected a snapshot for today is
            // written at least once per clock tick. Both writes share one runCatching: if saving
            // the snapshot throws, the weight update is skipped for that emission.
            repository.saveDailySummarySnapshot(result.snapshot)
            result.nextAdaptiveWeights?.let { repository.updateAdaptiveCrsWeights(it) }
        }
    }.map { result -> result.state }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = GarveRexUiState(),
    )

    /**
     * Three coroutines start with the view model and end when viewModelScope is cancelled.
     */
    init {
        // Initial source status refresh; runCatching absorbs any failure so it does not escape
        // this coroutine.
        viewModelScope.launch {
            runCatching { repository.refreshSourceStatuses() }
        }
        viewModelScope.launch {
            // Seeds the form from stored inputs only while it still equals a fresh DailyInputs().
            // Once any field is edited, later stored values no longer overwrite it. A null latest
            // value writes the defaults again, and if every field is set back to its default,
            // seeding resumes with the next stored value.
            repository.observeLatestInputs().collect { latest ->
                if (_manualInputs.value == DailyInputs()) {
                    _manualInputs.value = latest ?: DailyInputs()
                }
            }
        }
        // Ticks the clock once per second so the UI state is recomputed.
        viewModelScope.launch {
            // isActive turns false when the scope is cancelled; delay is also a cancellation
            // point, so the loop stops either way.
            while (isActive) {
                // Each write replaces the clock value and re-triggers the combined pipeline.
                nowFlow.value = LocalDateTime.now()
                delay(1_000)
            }
        }
    }

    /**
     * Time, slider and note events replace the form value with a modified copy; only Refresh and
     * SaveInputs reach the repository, each in its own coroutine.
     */
    fun onEvent(event: GarveRexEvent) {
        when (event) {
            is GarveRexEvent.UpdateBedtime -> _manualInputs.value = _manualInputs.value.copy(bedtime = event.bedtime)
            is GarveRexEvent.UpdateWakeTime -> _manualInputs.value = _manualInputs.value.copy(wakeTime = event.wakeTime)
            is GarveRexEvent.UpdateSlider -> updateSlider(event.field, event.value)
            is GarveRexEvent.UpdateNote -> _manualInputs.value = _manualInputs.value.copy(note = event.note)
            // The call's result is not used; new statuses reach the screen through
            // observeSourceStatuses in the pipeline.
            GarveRexEvent.Refresh -> viewModelScope.launch { repository.refreshSourceStatuses() }
            GarveRexEvent.SaveInputs -> saveInputs()
        }
    }

    /**
     * Text that LocalTime.parse rejects, such as "7:30" without the leading zero, becomes null and
     * clears the bedtime in the form instead of keeping the old value.
     */
    fun setBedtimeFromText(value: String) {
        onEvent(GarveRexEvent.UpdateBedtime(parseTime(value)))
    }

    /**
     * Same rule for the wake time: "06:45" sets it, an unreadable string clears it.
     */
    fun setWakeTimeFromText(value: String) {
        onEvent(GarveRexEvent.UpdateWakeTime(parseTime(value)))
    }

    /**
     * The value is stored exactly as received, with no clamping here; each InputField case writes
     * one DailyInputs property.
     */
    private fun updateSlider(field: InputField, value: Int) {
        _manualInputs.value = when (field) {
            InputField.SLEEP_QUALITY -> _manualInputs.value.copy(sleepQuality = value)
            InputField.FATIGUE -> _manualInputs.value.copy(fatigue = value)
            InputField.STRESS -> _manualInputs.value.copy(stress = value)
            InputField.MORNING_ALERTNESS -> _manualInputs.value.copy(morningAlertness = value)
            InputField.EVENING_ENERGY -> _manualInputs.value.copy(eveningEnergy = value)
            InputField.CURRENT_MOOD -> _manualInputs.value.copy(currentMood = value)
            InputField.CALM_TENSION -> _manualInputs.value.copy(calmTension = value)
            InputField.MENTAL_CLARITY -> _manualInputs.value.copy(mentalClarity = value)
            InputField.PERCEIVED_JET_LAG -> _manualInputs.value.copy(perceivedJetLag = value)
        }
    }

    /**
     * The date is read when the coroutine runs, so whatever date the form held, the saved entry
     * carries today's date.
     */
    private fun saveInputs() {
        viewModelScope.launch {
            // The form may hold the latest stored day's values: they are saved as today's check-in.
            repository.saveDailyInputs(_manualInputs.value.copy(date = LocalDate.now()))
        }
    }

    /**
     * Accepts ISO local times such as "07:30" or "07:30:15" and returns null for anything else
     * instead of throwing.
     */
    private fun parseTime(value: String): LocalTime? = runCatching { LocalTime.parse(value) }.getOrNull()

    /**
     * Builds two sentences for the selected language, one from the mood label and one from the
     * confidence, and joins them with a single space.
     */
    private fun buildMoodSummary(
        language: LocalisationLanguage,
        mood: MoodEstimate,
    ): String {
        // Exhaustive over both language and label, so a new MoodLabel or language must be given
        // text here before the code compiles.
        val labelIntro = when (language) {
            LocalisationLanguage.ENGLISH -> when (mood.label) {
                MoodLabel.CALM -> "GarveRex thinks today may feel calmer and steadier than average."
                MoodLabel.BALANCED -> "GarveRex thinks today may feel fairly balanced overall."
                MoodLabel.FOCUSED -> "GarveRex thinks today may feel sharper and easier to direct into focused work."
                MoodLabel.DRAINED -> "GarveRex thinks today may feel lower-energy and easier to deplete."
                MoodLabel.FLAT -> "GarveRex thinks today may feel flatter or less emotionally vivid."
                MoodLabel.TENSE -> "GarveRex thinks today may feel tense even if some energy is present."
                MoodLabel.OVERLOADED -> "GarveRex thinks today may feel overloaded and easier to overstretch."
                MoodLabel.RESTORATIVE -> "GarveRex thinks today may feel quieter and more recovery-oriented."
            }
            LocalisationLanguage.SPANISH -> when (mood.label) {
                MoodLabel.CALM -> "GarveRex estima una sensación más calmada y estable."
                MoodLabel.BALANCED -> "GarveRex estima una sensación general más equilibrada."
                MoodLabel.FOCUSED -> "GarveRex estima más enfoque y una energía más fácil de dirigir."
                MoodLabel.DRAINED -> "GarveRex estima menos energía y más facilidad para agotarte."
                MoodLabel.FLAT -> "GarveRex estima una sensación más plana o menos vívida."
                MoodLabel.TENSE -> "GarveRex estima tensión incluso si todavía queda parte de la energía."
                MoodLabel.OVERLOADED -> "GarveRex estima sensación de sobrecarga y menos margen para exigencias extra."
                MoodLabel.RESTORATIVE -> "GarveRex estima una sensación más tranquila y orientada a recuperarte."
            }
            LocalisationLanguage.CZECH -> when (mood.label) {
                MoodLabel.CALM -> "GarveRex odhaduje klidnější a stabilnější prožívání."
                MoodLabel.BALANCED -> "GarveRex odhaduje celkově vyváženější naladění."
                MoodLabel.FOCUSED -> "GarveRex odhaduje ostřejší soustředění a lépe směrovatelnou energii."
                MoodLabel.DRAINED -> "GarveRex odhaduje nižší energii a snadnější vyčerpání."
                MoodLabel.FLAT -> "GarveRex odhaduje plošší nebo méně výrazné prožívání."
                MoodLabel.TENSE -> "GarveRex odhaduje napětí i tehdy, když je část energie pořád k dispozici."
                MoodLabel.OVERLOADED -> "GarveRex odhaduje pocit přetížení a menší rezervu na další nápor."
                MoodLabel.RESTORATIVE -> "GarveRex odhaduje tišší, více regenerační naladění."
            }
            LocalisationLanguage.HUNGARIAN -> when (mood.label) {
                MoodLabel.CALM -> "A GarveRex nyugodtabb és egyenletesebb közérzetet becsül."
                MoodLabel.BALANCED -> "A GarveRex összességében kiegyensúlyozottabb közérzetet becsül."
                MoodLabel.FOCUSED -> "A GarveRex élesebb fókuszt és jobban irányítható energiát becsül."
                MoodLabel.DRAINED -> "A GarveRex alacsonyabb energiát és könnyebb kimerülést becsül."
                MoodLabel.FLAT -> "A GarveRex laposabb vagy kevésbé élénk érzelmi tónust becsül."
                MoodLabel.TENSE -> "A GarveRex feszültebb közérzetet becsül akkor is, ha még van valamennyi energia."
                MoodLabel.OVERLOADED -> "A GarveRex túlterheltebb közérzetet és kisebb tartalékot becsül."
                MoodLabel.RESTORATIVE -> "A GarveRex csendesebb, inkább regenerálódó közérzetet becsül."
            }
        }
        // Confidence tiers: 75 and above reads as strong support, 55 to 74 as moderate, below 55
        // as the gentler note; e.g. 74 gives moderate and 54 the gentle wording.
        val confidenceNote = when (language) {
            LocalisationLanguage.ENGLISH -> when {
                mood.confidence >= 75 -> "Today's estimate has relatively strong support."
                mood.confidence >= 55 -> "Today's estimate has moderate support."
                else -> "Today's estimate is gentler because GarveRex has fewer supporting signals."
            }
            LocalisationLanguage.SPANISH -> when {
                mood.confidence >= 75 -> "La estimación de hoy tiene un respaldo de datos relativamente fuerte."
                mood.confidence >= 55 -> "La estimación de hoy tiene un respaldo de datos moderado."
                else -> "La estimación de hoy es más suave porque GarveRex tiene menos señales de apoyo."
            }
            LocalisationLanguage.CZECH -> when {
                mood.confidence >= 75 -> "Dnešní odhad má poměrně silnou oporu v datech."
                mood.confidence >= 55 -> "Dnešní odhad má střední oporu v datech."
                else -> "Dnešní odhad je jemnější, protože GarveRex má méně podpůrných signálů."
            }
            LocalisationLanguage.HUNGARIAN -> when {
                mood.confidence >= 75 -> "A mai becslést viszonylag erős adatalap támasztja."
                mood.confidence >= 55 -> "A mai becslést közepes mennyiségű adat támasztja alá."
                else -> "A mai becslés óvatosabb, mert a BioClocknak kevesebb alátámasztó jele van."
            }
        }
        return "$labelIntro $confidenceNote"
    }

    /**
     * Counts how many of the thirteen listed signals are non-null, so the result lies in 0..13;
     * calibration compares it with TARGET_SIGNAL_COUNT and with a minimum of 4.
     */
    private fun activeRhythmSignalCount(normalisedInput: NormalisedRhythmInput): Int {
        return listOf(
            normalisedInput.sleepMidpoint,
            normalisedInput.sleepDurationHours,
            normalisedInput.sleepRegularityScore,
            normalisedInput.lightExposureScore,
            normalisedInput.morningLightExposureScore,
            normalisedInput.eveningLightExposureScore,
            normalisedInput.activityTimingScore,
            normalisedInput.stepsCount,
            normalisedInput.activityMinutes,
            normalisedInput.hrvScore,
            normalisedInput.dayHrvScore,
            normalisedInput.nightHrvScore,
            normalisedInput.restingHeartRateScore,
        ).count { it != null }
    }

    /**
     * Builds the explainer card: a localised title, a body made of an intro plus optional offset
     * and data quality notes, and the list of signal groups that contributed.
     */
    private fun buildWhyBioTime(
        language: LocalisationLanguage,
        bioTime: BioTimeComputation,
        normalisedInput: NormalisedRhythmInput,
        dataQuality: DataQuality,
        sourceStatuses: List<DataSourceStatus>,
        usePlatformBioTime: Boolean,
    ): WhyBioTimeUi {
        // Maps a group key to its label; "platform" reads the same in every language and any
        // unknown key falls back to the manual check-in label.
        fun signal(key: String): String = when (key) {
            "sleep" -> when (language) {
                LocalisationLanguage.ENGLISH -> "Sleep timing"
                LocalisationLanguage.SPANISH -> "Sueño y horario de sueño"
                LocalisationLanguage.CZECH -> "Spánek a časování spánku"
                LocalisationLanguage.HUNGARIAN -> "Alvás és alvásidőzítés"
            }
            "light" -> when (language) {
                LocalisationLanguage.ENGLISH -> "Light timing"
                LocalisationLanguage.SPANISH -> "Luz durante el día"
                LocalisationLanguage.CZECH -> "Světlo během dne"
                LocalisationLanguage.HUNGARIAN -> "Nappali fény"
            }
            "movement" -> when (language) {
                LocalisationLanguage.ENGLISH -> "Movement timing"
                LocalisationLanguage.SPANISH -> "Movimiento y pasos"
                LocalisationLanguage.CZECH -> "Pohyb a kroky"
                LocalisationLanguage.HUNGARIAN -> "Mozgás és lépések"
            }
            "recovery" -> when (language) {
                LocalisationLanguage.ENGLISH -> "Recovery signals"
                LocalisationLanguage.SPANISH -> "Pulso y recuperación"
                LocalisationLanguage.CZECH -> "Tep a zotavení"
                LocalisationLanguage.HUNGARIAN -> "Pulzus és regeneráció"
            }
            "platform" -> "CRS portal"
            else -> when (language) {
                LocalisationLanguage.ENGLISH -> "Manual check-in"
                LocalisationLanguage.SPANISH -> "Registro manual"
                LocalisationLanguage.CZECH -> "Ruční kontrola"
                LocalisationLanguage.HUNGARIAN -> "Kézi bejelentkezés"
            }
        }

        // A group is listed when any one of its fields is non-null; the order is fixed as sleep,
        // light, movement, recovery, platform.
        val signals = buildList {
            if (normalisedInput.sleepMidpoint != null || normalisedInput.sleepDurationHours != null || normalisedInput.sleepRegularityScore != null) {
                add(signal("sleep"))
            }
            if (normalisedInput.lightExposureScore != null || normalisedInput.morningLightExposureScore != null || normalisedInput.eveningLightExposureScore != null) {
                add(signal("light"))
            }
            if (normalisedInput.activityTimingScore != null || normalisedInput.stepsCount != null || normalisedInput.activityMinutes != null) {
                add(signal("movement"))
            }
            if (normalisedInput.hrvScore != null || normalisedInput.dayHrvScore != null || normalisedInput.nightHrvScore != null || normalisedInput.restingHeartRateScore != null) {
                add(signal("recovery"))
            }
            // The platform group appears when the override is active or when an enabled and
            // available platform sync source exists, even if the local BioTime is displayed.
            if (
                usePlatformBioTime ||
                sourceStatuses.any { it.type == DataSourceType.CRS_PLATFORM_SYNC && it.enabled && it.available }
            ) {
                add(signal("platform"))
            }
            // The manual label is added only when no other group qualified, so the list holds at
            // most five entries and take(5) below never drops one.
            if (isEmpty()) {
                add(signal("manual"))
            }
        }

        // The intro is the same for every case; only the notes after it vary.
        val intro = when (language) {
            LocalisationLanguage.ENGLISH -> "BioTime estimates where your body clock appears to be today. It is not a diagnosis. As GarveRex sees more steady days and signals, this estimate should become calmer."
            LocalisationLanguage.SPANISH -> "BioTime estima dónde podría estar hoy tu reloj corporal. No es un diagnóstico. Cuantos más días y señales regulares tenga GarveRex, más estable será la estimación."
            LocalisationLanguage.CZECH -> "BioTime je odhad toho, kde se dnes může nacházet váš tělesný čas. Není to diagnóza. Čím více pravidelných dní a signálů GarveRex má, tím klidnější bude odhad."
            LocalisationLanguage.HUNGARIAN -> "A BioTime becslés arra, hol tarthat ma a belső órád. Nem diagnózis. Minél több következetes napot és jelet lát a GarveRex, annál nyugodtabb lesz az eredmény."
        }
        // The note is added from an absolute offset of 120 minutes, so -130 and 120 qualify while
        // 119 does not; the leading space in each string joins it to the intro.
        val offsetNote = when {
            abs(bioTime.offsetMinutes) >= 120 -> when (language) {
                LocalisationLanguage.ENGLISH -> " A bigger gap usually means some daily cues are not lining up yet."
                LocalisationLanguage.SPANISH -> " Una diferencia grande suele significar que algunas señales del día aún no están alineadas."
                LocalisationLanguage.CZECH -> " Větší rozdíl obvykle znamená, že některé denní signály se ještě nesrovnaly."
                LocalisationLanguage.HUNGARIAN -> " A nagyobb különbség általában azt jelenti, hogy néhány napi jel még nem állt össze."
            }
            else -> ""
        }
        // A data quality score below 70 adds the partial-data note; 70 and above adds nothing.
        val qualityNote = if (dataQuality.score < 70) {
            when (language) {
                LocalisationLanguage.ENGLISH -> " Today's estimate uses partial data, so treat it as a gentle guide."
                LocalisationLanguage.SPANISH -> " La estimación de hoy usa datos parciales, así que tómala como una guía suave."
                LocalisationLanguage.CZECH -> " Dnešní odhad používá částečná data, proto ho berte jako jemné vodítko."
                LocalisationLanguage.HUNGARIAN -> " A mai becslés részleges adatokból dolgozik, ezért kezeld finom iránytűként."
            }
        } else {
            ""
        }

        return WhyBioTimeUi(
            title = when (language) {
                LocalisationLanguage.ENGLISH -> "Why this BioTime?"
                LocalisationLanguage.SPANISH -> "Por qué este BioTime?"
                LocalisationLanguage.CZECH -> "Proč toto BioTime?"
                LocalisationLanguage.HUNGARIAN -> "Miért ez a BioTime?"
            },
            body = intro + offsetNote + qualityNote,
            signals = signals.take(5),
        )
    }

    /**
     * Picks one action for the day: an action line found in the insights if there is one,
     * otherwise a fallback chosen from data quality, offset and sleep regularity. Title and
     * explanation depend only on the language.
     */
    private fun buildDailyCoach(
        language: LocalisationLanguage,
        insights: List<String>,
        offsetMinutes: Int,
        dataQuality: DataQuality,
        normalisedInput: NormalisedRhythmInput,
    ): DailyCoachUi {
        // Prefixes from all languages are matched whatever language is selected, so an insight
        // worded in another language can still supply the action.
        val prefixes = listOf(
            "One step today:",
            "Today's one action:",
            "Jeden krok dnes:",
            "Mai egy lépés:",
            "Un paso hoy:",
        )
        // Takes the first insight that starts with any prefix and keeps the text after its first
        // colon, trimmed: "Today's one action: Walk after lunch" gives "Walk after lunch".
        val insightAction = insights
            .firstOrNull { insight -> prefixes.any { prefix -> insight.startsWith(prefix) } }
            ?.substringAfter(":")
            ?.trim()

        // Fallback priority runs top to bottom: data quality below 55 first, then an offset of 120
        // or more, then -120 or less, then sleep regularity below 60, else the calm evening step.
        // A missing regularity score counts as 100 and never triggers its case. E.g. quality 50
        // with offset 150 still asks for basic sleep entries.
        val fallbackAction = when {
            dataQuality.score < 55 -> when (language) {
                LocalisationLanguage.ENGLISH -> "Add only your bedtime, wake-up time, and how you felt after waking."
                LocalisationLanguage.SPANISH -> "Hoy añade solo la hora de dormir, la hora de despertar y cómo te sentiste al levantarte."
                LocalisationLanguage.CZECH -> "Dnes doplňte jen čas spánku, čas probuzení a pocit po probuzení."
                LocalisationLanguage.HUNGARIAN -> "Ma csak az elalvás, ébredés és reggeli közérzet adatait add meg."
            }
            offsetMinutes >= 120 -> when (language) {
                LocalisationLanguage.ENGLISH -> "Spend 20 minutes outside within one hour of waking."
                LocalisationLanguage.SPANISH -> "Pasa 20 minutos al aire libre durante la primera hora después de despertar."
                LocalisationLanguage.CZECH -> "Během hodiny po probuzení buďte 20 minut venku."
                LocalisationLanguage.HUNGARIAN -> "Ébredés után egy órán belül tölts 20 percet kint."
            }
            offsetMinutes <= -120 -> when (language) {
                LocalisationLanguage.ENGLISH -> "Use gentle bright light for 20 minutes in the late afternoon."
                LocalisationLanguage.SPANISH -> "Usa luz suave y brillante durante 20 minutos al final de la tarde."
                LocalisationLanguage.CZECH -> "Pozdě odpoledne použijte 20 minut jemného jasného světla."
                LocalisationLanguage.HUNGARIAN -> "Késő délután használj 20 perc gyengéd, erős fényt."
            }
            (normalisedInput.sleepRegularityScore ?: 100.0) < 60.0 -> when (language) {
                LocalisationLanguage.ENGLISH -> "Wake up tomorrow at about the same time as today, within 20 minutes."
                LocalisationLanguage.SPANISH -> "Mañana despiértate casi a la misma hora que hoy, con una diferencia máxima de 20 minutos."
                LocalisationLanguage.CZECH -> "Zítra vstaňte přibližně ve stejnou dobu jako dnes, do 20 minut."
                LocalisationLanguage.HUNGARIAN -> "Holnap nagyjából ugyanakkor ébredj, mint ma, legfeljebb 20 perc eltéréssel."
            }
            else -> when (language) {
                LocalisationLanguage.ENGLISH -> "Keep the last hour before bed calm tonight."
                LocalisationLanguage.SPANISH -> "Esta noche mantén tranquila la última hora antes de dormir."
                LocalisationLanguage.CZECH -> "Dnes večer nechte poslední hodinu před spaním klidnou."
                LocalisationLanguage.HUNGARIAN -> "Ma este az utolsó órát lefekvés előtt tartsd nyugodtan."
            }
        }

        return DailyCoachUi(
            title = when (language) {
                LocalisationLanguage.ENGLISH -> "One simple step today"
                LocalisationLanguage.SPANISH -> "Un paso para hoy"
                LocalisationLanguage.CZECH -> "Jeden jednoduchý krok dnes"
                LocalisationLanguage.HUNGARIAN -> "Mai egyszerű lépés"
            },
            action = insightAction ?: fallbackAction,
            why = when (language) {
                LocalisationLanguage.ENGLISH -> "One small step per day is easier to keep and gives GarveRex a cleaner signal."
                LocalisationLanguage.SPANISH -> "Un solo paso al día es más fácil de sostener y da a GarveRex una señal más clara."
                LocalisationLanguage.CZECH -> "Jedna malá věc za den se lépe udrží a GarveRex z ní získá čistší signál."
                LocalisationLanguage.HUNGARIAN -> "Napi egy apró lépést könnyebb megtartani, és tisztább jelet ad a BioClocknak."
            },
        )
    }

    /**
     * Builds the calibration card: whether it shows, fixed title and body text, a day and signal
     * label, and a progress fraction in 0..1.
     */
    private fun buildCalibrationMode(
        language: LocalisationLanguage,
        historyDays: Int,
        activeSignalCount: Int,
        dataQuality: DataQuality,
    ): CalibrationModeUi {
        // History is clamped to 0..7 days before scaling, so 14 distinct days count the same as 7.
        val clampedHistoryDays = historyDays.coerceIn(0, CALIBRATION_DAYS)
        val historyScore = (clampedHistoryDays / CALIBRATION_DAYS.toFloat())
        // Share of the target of 8 signals, capped at 1 so 13 active signals count the same as 8.
        val signalScore = (activeSignalCount / TARGET_SIGNAL_COUNT.toFloat()).coerceIn(0f, 1f)
        // Weighted blend of the two shares: 3 days and 6 signals give 3/7 × 0.62 ≈ 0.266 plus 6/8
        // × 0.38 = 0.285, about 0.55.
        val progress = ((historyScore * 0.62f) + (signalScore * 0.38f)).coerceIn(0f, 1f)
        // The card shows while any condition holds: fewer than 7 distinct days, fewer than 4
        // signals, or data quality below 70. Because of the quality condition it can show with
        // full progress.
        val enabled = historyDays < CALIBRATION_DAYS || activeSignalCount < 4 || dataQuality.score < 70

        return CalibrationModeUi(
            show = enabled,
            title = when (language) {
                LocalisationLanguage.ENGLISH -> "Calibration mode"
                LocalisationLanguage.SPANISH -> "Modo de calibración"
                LocalisationLanguage.CZECH -> "Kalibrační režim"
                LocalisationLanguage.HUNGARIAN -> "Kalibrációs mód"
            },
            body = when (language) {
                LocalisationLanguage.ENGLISH -> "GarveRex is still learning your usual rhythm. During this phase BioTime may move more; consistency matters more than a perfect day."
                LocalisationLanguage.SPANISH -> "GarveRex todavía está aprendiendo tu ritmo habitual. En esta fase BioTime puede moverse más; la regularidad importa más que un día perfecto."
                LocalisationLanguage.CZECH -> "GarveRex se ještě učí váš obvyklý rytmus. V této fázi se může BioTime hýbat víc; nejlepší je pravidelnost, ne dokonalý den."
                LocalisationLanguage.HUNGARIAN -> "A GarveRex még tanulja a megszokott ritmusodat. Ilyenkor a BioTime többet mozoghat; a következetesség fontosabb, mint a tökéletes nap."
            },
            progressLabel = when (language) {
                // The day number is shown as at least 1, so an empty history reads "Day 1 of 7"
                // while progress still counts zero days.
                LocalisationLanguage.ENGLISH -> "Day ${clampedHistoryDays.coerceAtLeast(1)} of $CALIBRATION_DAYS | active signals: $activeSignalCount"
                LocalisationLanguage.SPANISH -> "Día ${clampedHistoryDays.coerceAtLeast(1)} de $CALIBRATION_DAYS | señales activas: $activeSignalCount"
                LocalisationLanguage.CZECH -> "Den ${clampedHistoryDays.coerceAtLeast(1)} z $CALIBRATION_DAYS | aktivní signály: $activeSignalCount"
                LocalisationLanguage.HUNGARIAN -> "${clampedHistoryDays.coerceAtLeast(1)}. nap / $CALIBRATION_DAYS | aktív jelek: $activeSignalCount"
            },
            progress = progress,
        )
    }

    /**
     * Localised title that does not depend on the suggestion level.
     */
    private fun healthCheckInTitle(language: LocalisationLanguage): String = when (language) {
        LocalisationLanguage.CZECH -> "Jemné doporučení ke kontrole zdraví"
        LocalisationLanguage.HUNGARIAN -> "Finom egeszsegugyi ellenorzes-javaslat"
        LocalisationLanguage.SPANISH -> "Sugerencia suave de revision de salud"
        LocalisationLanguage.ENGLISH -> "Gentle health check-in suggestion"
    }

    /**
     * Body text for the CHECK_IN level. The shift is printed as an absolute number of minutes and
     * the direction supplies later or earlier; the sleep shift sentence appears only in the
     * UNSETTLED wording and only when a sleep shift exists.
     */
    private fun healthCheckInBody(language: LocalisationLanguage, suggestion: HealthCheckInSuggestion): String {
        val offsetShift = abs(suggestion.offsetShiftMinutes)
        // Sleep shift formatting drops the sign: -95 gives "1 h 35 min", 120 gives "2 h 0 min" and
        // 45 gives "45 min".
        val sleepShiftText = suggestion.sleepShiftMinutes?.let {
            val totalMinutes = abs(it)
            val hours = totalMinutes / 60
            val minutes = totalMinutes % 60
            if (hours > 0) "$hours h $minutes min" else "$totalMinutes min"
        }
        return when (language) {
            LocalisationLanguage.CZECH -> when (suggestion.direction) {
                HealthCheckInDirection.LATER -> "Vaše BioTime je poslední dny asi o $offsetShift minut později než váš nedávný běžný rytmus a CRS je zároveň nižší. To může mít mnoho nemedicínských důvodů, ale pokud je to pro vás neobvyklé a zároveň se necítíte dobře, může stát za to domluvit si kontrolu u lékaře. GarveRex tím nestanovuje diagnózu."
                HealthCheckInDirection.EARLIER -> "Vaše BioTime je poslední dny asi o $offsetShift minut dříve než váš nedávný běžný rytmus a CRS je zároveň nižší. To může mít mnoho nemedicínských důvodů, ale pokud je to pro vás neobvyklé a zároveň se necítíte dobře, může stát za to domluvit si kontrolu u lékaře. GarveRex tím nestanovuje diagnózu."
                HealthCheckInDirection.UNSETTLED -> "Posledních několik dní působí váš rytmus výrazněji rozkolísaně než obvykle a CRS je zároveň nižší." +
                    (sleepShiftText?.let { " Spánek se zároveň změnil přibližně o $it." } ?: "") +
                    " To může mít mnoho nemedicínských důvodů, ale pokud je to pro vás neobvyklé a zároveň se necítíte dobře, může stát za to domluvit si kontrolu u lékaře. GarveRex tím nestanovuje diagnózu."
            }
            LocalisationLanguage.HUNGARIAN -> when (suggestion.direction) {
                HealthCheckInDirection.LATER -> "Az elmúlt napokban a BioTime körülbelül $offsetShift perccel későbbre került a saját közelmúltbeli mintádhoz képest, és a ritmuspontszám is gyengébb. Ennek sok nem orvosi oka lehet, de ha ez nálad szokatlan és közben rosszul is érzed magad, érdemes lehet orvossal egyeztetni. A GarveRex ezzel nem állít fel diagnózist."
                HealthCheckInDirection.EARLIER -> "Az elmúlt napokban a BioTime körülbelül $offsetShift perccel korábbra került a saját közelmúltbeli mintádhoz képest, és a ritmuspontszám is gyengébb. Ennek sok nem orvosi oka lehet, de ha ez nálad szokatlan és közben rosszul is érzed magad, érdemes lehet orvossal egyeztetni. A GarveRex ezzel nem állít fel diagnózist."
                HealthCheckInDirection.UNSETTLED -> "Az utóbbi napokban a ritmusod sokkal rendezetlenebbnek tűnik a megszokottnál, és a ritmuspontszám is alacsonyabb." +
                    (sleepShiftText?.let { " Az alvás is kb. $it mértékben változott." } ?: "") +
                    " Ennek sok nem orvosi oka lehet, de ha ez nálad szokatlan és közben rosszul is érzed magad, érdemes lehet orvossal egyeztetni. A GarveRex ezzel nem állít fel diagnózist."
            }
            LocalisationLanguage.SPANISH -> when (suggestion.direction) {
                HealthCheckInDirection.LATER -> "En los últimos días tu BioTime ha ido unos $offsetShift minutos más tarde que tu ritmo habitual reciente y tu CRS también ha bajado. Esto puede pasar por muchas razones no médicas, pero si es algo inusual para ti y además te encuentras mal, podría valer la pena consultar con un médico. GarveRex no está haciendo un diagnóstico."
                HealthCheckInDirection.EARLIER -> "En los últimos días tu BioTime ha ido unos $offsetShift minutos más temprano que tu ritmo habitual reciente y tu CRS también ha bajado. Esto puede pasar por muchas razones no médicas, pero si es algo inusual para ti y además te encuentras mal, podría valer la pena consultar con un médico. GarveRex no está haciendo un diagnóstico."
                HealthCheckInDirection.UNSETTLED -> "Durante los últimos días tu ritmo se ha visto bastante más inestable de lo habitual y tu CRS también ha bajado." +
                    (sleepShiftText?.let { " El sueño también ha cambiado alrededor de $it." } ?: "") +
                    " Esto puede pasar por muchas razones no médicas, pero si es algo inusual para ti y además te encuentras mal, podría valer la pena consultar con un médico. GarveRex no está haciendo un diagnóstico."
            }
            LocalisationLanguage.ENGLISH -> when (suggestion.direction) {
                HealthCheckInDirection.LATER -> "Your BioTime has been about $offsetShift minutes later than your recent baseline over the last few days, and your rhythm score has also softened. This can happen for many non-medical reasons, but if it is unusual for you and you also feel unwell, it may be worth checking in with a doctor. GarveRex is not making a diagnosis."
                HealthCheckInDirection.EARLIER -> "Your BioTime has been about $offsetShift minutes earlier than your recent baseline over the last few days, and your rhythm score has also softened. This can happen for many non-medical reasons, but if it is unusual for you and you also feel unwell, it may be worth checking in with a doctor. GarveRex is not making a diagnosis."
                HealthCheckInDirection.UNSETTLED -> "Over the last few days your rhythm has looked more unsettled than usual and your rhythm score has also softened." +
                    (sleepShiftText?.let { " Sleep has also changed by about $it." } ?: "") +
                    " This can happen for many non-medical reasons, but if it is unusual for you and you also feel unwell, it may be worth checking in with a doctor. GarveRex is not making a diagnosis."
            }
        }
    }

    /**
     * Title chosen by level first, then by language.
     */
    private fun healthSignalTitle(language: LocalisationLanguage, suggestion: HealthCheckInSuggestion): String =
        when (suggestion.level) {
            HealthCheckInLevel.RECOVERY_WATCH -> when (language) {
                LocalisationLanguage.CZECH -> "Jemny signal obnovy"
                LocalisationLanguage.HUNGARIAN -> "Finom helyreallasi jelzes"
                LocalisationLanguage.SPANISH -> "Senal suave de recuperacion"
                LocalisationLanguage.ENGLISH -> "Gentle recovery watch"
            }
            HealthCheckInLevel.CHECK_IN -> when (language) {
                LocalisationLanguage.CZECH -> "Jemne doporuceni ke kontrole zdravi"
                LocalisationLanguage.HUNGARIAN -> "Finom egeszsegugyi ellenorzes-javaslat"
                LocalisationLanguage.SPANISH -> "Sugerencia suave de revision de salud"
                LocalisationLanguage.ENGLISH -> "Gentle health check-in suggestion"
            }
        }

    /**
     * CHECK_IN suggestions reuse healthCheckInBody; RECOVERY_WATCH gets its own softer recovery
     * wording. The shift formatting below repeats the rules of healthCheckInBody, so both must
     * change together to keep the two levels printing numbers alike.
     */
    private fun healthSignalBody(language: LocalisationLanguage, suggestion: HealthCheckInSuggestion): String {
        if (suggestion.level == HealthCheckInLevel.CHECK_IN) {
            return healthCheckInBody(language, suggestion)
        }
        val offsetShift = abs(suggestion.offsetShiftMinutes)
        val sleepShiftText = suggestion.sleepShiftMinutes?.let {
            val totalMinutes = abs(it)
            val hours = totalMinutes / 60
            val minutes = totalMinutes % 60
            if (hours > 0) "$hours h $minutes min" else "$totalMinutes min"
        }
        // Same structure as the check-in body: LATER and EARLIER carry the absolute offset shift,
        // UNSETTLED optionally adds the sleep change.
        return when (language) {
            LocalisationLanguage.CZECH -> when (suggestion.direction) {
                HealthCheckInDirection.LATER -> "Vase BioTime je posledni dny asi o $offsetShift minut pozdeji nez vas nedavny bezny rytmus a energie je o neco mekci. To se muze stat po horsim spanku, stresu, cestovani nebo pri zacinajici nemoci. Pokud muzete, dejte si den nebo dva jemnejsi tempo a sledujte, jestli se to usadi."
                HealthCheckInDirection.EARLIER -> "Vase BioTime je posledni dny asi o $offsetShift minut drive nez vas nedavny bezny rytmus a energie je o neco mekci. To se muze stat po horsim spanku, stresu, cestovani nebo pri zacinajici nemoci. Pokud muzete, dejte si den nebo dva jemnejsi tempo a sledujte, jestli se to usadi."
                HealthCheckInDirection.UNSETTLED -> "Poslednich nekolik dni pusobi vas rytmus mene stabilne nez obvykle a energie je o neco nizsi." +
                    (sleepShiftText?.let { " Spanek se zaroven zmenil asi o $it." } ?: "") +
                    " To casto byva znamka potreby obnovy. Pokud muzete, dejte si kratce jemnejsi tempo a sledujte, zda se rytmus vraci."
            }
            LocalisationLanguage.HUNGARIAN -> when (suggestion.direction) {
                HealthCheckInDirection.LATER -> "Az utobbi napokban a BioTime korulbelul $offsetShift perccel kesobbre csuszott a kozelmultbeli mintadhoz kepest, es az energia is puhabbnak tunik. Ez tortenhet gyengebb alvas, stressz, utazas vagy egy kozelgo betegseg miatt is. Ha tudod, tarts egy-ket napig gyengedebb tempot, es nezd meg, visszarendezodik-e."
                HealthCheckInDirection.EARLIER -> "Az utobbi napokban a BioTime korulbelul $offsetShift perccel korabbra kerult a kozelmultbeli mintadhoz kepest, es az energia is puhabbnak tunik. Ez tortenhet gyengebb alvas, stressz, utazas vagy egy kozelgo betegseg miatt is. Ha tudod, tarts egy-ket napig gyengedebb tempot, es nezd meg, visszarendezodik-e."
                HealthCheckInDirection.UNSETTLED -> "Az utobbi napokban a ritmusod rendezetlenebbnek latszik a szokasosnal, es az energia is gyengebb." +
                    (sleepShiftText?.let { " Az alvas is nagyjabol $it mertekben valtozott." } ?: "") +
                    " Ez gyakran annak a jele, hogy tobb helyreallasra van szukseg. Ha lehet, valassz rovid idore kimelobb tempot, es figyeld, visszaall-e a mintazat."
            }
            LocalisationLanguage.SPANISH -> when (suggestion.direction) {
                HealthCheckInDirection.LATER -> "En los ultimos dias tu BioTime ha ido unos $offsetShift minutos mas tarde que tu referencia reciente y la energia tambien se ve mas suave. Esto puede pasar por peor sueno, estres, viaje o incluso por un resfriado que viene. Si puedes, prueba uno o dos dias con un ritmo mas gentil y observa si se asienta."
                HealthCheckInDirection.EARLIER -> "En los ultimos dias tu BioTime ha ido unos $offsetShift minutos mas temprano que tu referencia reciente y la energia tambien se ve mas suave. Esto puede pasar por peor sueno, estres, viaje o incluso por un resfriado que viene. Si puedes, prueba uno o dos dias con un ritmo mas gentil y observa si se asienta."
                HealthCheckInDirection.UNSETTLED -> "En los ultimos dias tu ritmo se ha visto menos estable de lo habitual y la energia tambien ha bajado un poco." +
                    (sleepShiftText?.let { " El sueno tambien ha cambiado alrededor de $it." } ?: "") +
                    " A menudo esto indica necesidad de recuperacion. Si puedes, baja un poco el ritmo por uno o dos dias y observa si vuelve a asentarse."
            }
            LocalisationLanguage.ENGLISH -> when (suggestion.direction) {
                HealthCheckInDirection.LATER -> "Your BioTime has been about $offsetShift minutes later than your recent baseline over the last few days, and energy has softened a little too. This can happen with shorter sleep, stress, travel, or a bug coming on. If you can, take a gentler day or two and watch whether it settles."
                HealthCheckInDirection.EARLIER -> "Your BioTime has been about $offsetShift minutes earlier than your recent baseline over the last few days, and energy has softened a little too. This can happen with shorter sleep, stress, travel, or a bug coming on. If you can, take a gentler day or two and watch whether it settles."
                HealthCheckInDirection.UNSETTLED -> "Over the last few days your rhythm has looked less settled than usual and your energy has softened a bit too." +
                    (sleepShiftText?.let { " Sleep has also changed by about $it." } ?: "") +
                    " That often points to a need for recovery. If you can, keep the next day or two gentler and watch whether the pattern settles back down."
            }
        }
    }

    /**
     * Packs the first inner combine's values so the outer combine receives them as one object.
     */
    internal data class BaseInputs(
        val now: LocalDateTime,
        val settings: AppSettings,
        val inputs: DailyInputs?,
    )

    /**
     * Packs the second inner combine's values; normalisedInput is never null here because the null
     * case is replaced before packing.
     */
    internal data class RhythmInputs(
        val normalisedInput: NormalisedRhythmInput,
        val sourceStatuses: List<DataSourceStatus>,
        val recentSnapshots: List<DailySummarySnapshot>,
    )

    /**
     * Merged view of both groups, unpacked again at the start of the pipeline body.
     */
    private data class GarveRexInputs(
        val now: LocalDateTime,
        val settings: AppSettings,
        val inputs: DailyInputs?,
        val normalisedInput: NormalisedRhythmInput,
        val sourceStatuses: List<DataSourceStatus>,
        val recentSnapshots: List<DailySummarySnapshot>,
    )

    /**
     * Output of one pipeline run: the state for the UI plus the values onEach persists; only state
     * passes the map into uiState.
     */
    internal data class GarveRexRenderResult(
        val state: GarveRexUiState,
        val snapshot: DailySummarySnapshot,
        val nextAdaptiveWeights: AdaptiveCrsWeights?,
    )

    /**
     * Text for the BioTime explainer card; signals hold at most five group labels.
     */
    private data class WhyBioTimeUi(
        val title: String,
        val body: String,
        val signals: List<String>,
    )

    /**
     * Text for the daily step card; an empty action hides the card.
     */
    private data class DailyCoachUi(
        val title: String,
        val action: String,
        val why: String,
    )

    /**
     * Calibration card content; progress is a fraction in 0..1.
     */
    private data class CalibrationModeUi(
        val show: Boolean,
        val title: String,
        val body: String,
        val progressLabel: String,
        val progress: Float,
    )

    /**
     * CALIBRATION_DAYS sets the snapshot query size (twice its value), the day clamp and the
     * calibration threshold; TARGET_SIGNAL_COUNT is the denominator of the signal share.
     */
    companion object {
        private const val TARGET_SIGNAL_COUNT = 8
        private const val CALIBRATION_DAYS = 7
    }

}

/**
 * Maps each activity task to a short label in the selected language. The when expressions have no
 * else branch, so adding a task or a language fails to compile until a label is added here; the
 * other label functions below follow the same rule.
 */
private fun currentActivityTaskLabel(
    language: LocalisationLanguage,
    task: CurrentActivityTask
): String {
    return when (task) {
        CurrentActivityTask.DEEP_WORK -> when (language) {
            LocalisationLanguage.CZECH -> "Hlubsi prace"
            LocalisationLanguage.HUNGARIAN -> "Mely munka"
            LocalisationLanguage.SPANISH -> "Trabajo profundo"
            LocalisationLanguage.ENGLISH -> "Deep work"
        }
        CurrentActivityTask.PLANNING -> when (language) {
            LocalisationLanguage.CZECH -> "Planovani"
            LocalisationLanguage.HUNGARIAN -> "Tervezes"
            LocalisationLanguage.SPANISH -> "Planificacion"
            LocalisationLanguage.ENGLISH -> "Planning"
        }
        CurrentActivityTask.CREATIVE_WORK -> when (language) {
            LocalisationLanguage.CZECH -> "Kreativni prace"
            LocalisationLanguage.HUNGARIAN -> "Kreativ munka"
            LocalisationLanguage.SPANISH -> "Trabajo creativo"
            LocalisationLanguage.ENGLISH -> "Creative work"
        }
        CurrentActivityTask.ADMIN -> when (language) {
            LocalisationLanguage.CZECH -> "Lehci administrativa"
            LocalisationLanguage.HUNGARIAN -> "Konnyebb admin"
            LocalisationLanguage.SPANISH -> "Administracion ligera"
            LocalisationLanguage.ENGLISH -> "Light admin"
        }
        CurrentActivityTask.WALK -> when (language) {
            LocalisationLanguage.CZECH -> "Prochazka"
            LocalisationLanguage.HUNGARIAN -> "Seta"
            LocalisationLanguage.SPANISH -> "Paseo"
            LocalisationLanguage.ENGLISH -> "Walk"
        }
        CurrentActivityTask.ERRANDS -> when (language) {
            LocalisationLanguage.CZECH -> "Pochuzky"
            LocalisationLanguage.HUNGARIAN -> "Ugyintezes"
            LocalisationLanguage.SPANISH -> "Recados"
            LocalisationLanguage.ENGLISH -> "Errands"
        }
        CurrentActivityTask.RESET_BREAK -> when (language) {
            LocalisationLanguage.CZECH -> "Kratky reset"
            LocalisationLanguage.HUNGARIAN -> "Rovid reset"
            LocalisationLanguage.SPANISH -> "Reinicio breve"
            LocalisationLanguage.ENGLISH -> "Short reset"
        }
        CurrentActivityTask.MEAL_BREAK -> when (language) {
            LocalisationLanguage.CZECH -> "Jidlo a voda"
            LocalisationLanguage.HUNGARIAN -> "Etel es viz"
            LocalisationLanguage.SPANISH -> "Comida y agua"
            LocalisationLanguage.ENGLISH -> "Food and water"
        }
        CurrentActivityTask.WIND_DOWN -> when (language) {
            LocalisationLanguage.CZECH -> "Zklidneni"
            LocalisationLanguage.HUNGARIAN -> "Lecsendesedes"
            LocalisationLanguage.SPANISH -> "Bajar revoluciones"
            LocalisationLanguage.ENGLISH -> "Wind-down"
        }
        CurrentActivityTask.QUIET_HOME -> when (language) {
            LocalisationLanguage.CZECH -> "Klidne domaci ukoly"
            LocalisationLanguage.HUNGARIAN -> "Nyugodt otthoni dolgok"
            LocalisationLanguage.SPANISH -> "Tareas tranquilas en casa"
            LocalisationLanguage.ENGLISH -> "Quiet home tasks"
        }
        CurrentActivityTask.SLEEP_PREP -> when (language) {
            LocalisationLanguage.CZECH -> "Priprava na spanek"
            LocalisationLanguage.HUNGARIAN -> "Alvasra keszules"
            LocalisationLanguage.SPANISH -> "Prepararte para dormir"
            LocalisationLanguage.ENGLISH -> "Sleep prep"
        }
    }
}

/**
 * Card title for each activity guidance type; the matching body comes from
 * currentActivityGuidanceBody.
 */
private fun currentActivityGuidanceTitle(
    language: LocalisationLanguage,
    type: CurrentActivityGuidanceType
): String {
    return when (type) {
        CurrentActivityGuidanceType.FOCUS -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodná chvíle na soustředění"
            LocalisationLanguage.HUNGARIAN -> "Jó időszak az összpontosításra"
            LocalisationLanguage.SPANISH -> "Buen momento para concentrarte"
            LocalisationLanguage.ENGLISH -> "Good time to focus"
        }
        CurrentActivityGuidanceType.LIGHT_ACTIVITY -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodná chvíle na lehčí aktivitu"
            LocalisationLanguage.HUNGARIAN -> "Jó időszak könnyebb tevékenységre"
            LocalisationLanguage.SPANISH -> "Buen momento para actividad ligera"
            LocalisationLanguage.ENGLISH -> "Good time for lighter activity"
        }
        CurrentActivityGuidanceType.RESET -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodná chvíle na krátké zklidnění"
            LocalisationLanguage.HUNGARIAN -> "Jó idő egy rövid újrahangoláshoz"
            LocalisationLanguage.SPANISH -> "Buen momento para un reinicio breve"
            LocalisationLanguage.ENGLISH -> "Good time for a short reset"
        }
        CurrentActivityGuidanceType.REST -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodná chvíle zpomalit"
            LocalisationLanguage.HUNGARIAN -> "Jó idő a lassításra"
            LocalisationLanguage.SPANISH -> "Buen momento para bajar el ritmo"
            LocalisationLanguage.ENGLISH -> "Good time to slow down"
        }
    }
}

/**
 * Card title for each mental exercise window type; its body is composed separately by
 * mentalExerciseGuidanceBody.
 */
private fun mentalExerciseGuidanceTitle(
    language: LocalisationLanguage,
    type: MentalExerciseWindowType
): String {
    return when (type) {
        MentalExerciseWindowType.RECEPTIVE -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodný čas pro hypnózu nebo meditaci"
            LocalisationLanguage.HUNGARIAN -> "Jo ido hipnozisra vagy meditaciora"
            LocalisationLanguage.SPANISH -> "Buen momento para hipnosis o meditacion"
            LocalisationLanguage.ENGLISH -> "Good window for hypnosis or meditation"
        }
        MentalExerciseWindowType.GENTLE_RESET -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodný čas pro krátké zklidnění"
            LocalisationLanguage.HUNGARIAN -> "Jo ido rovid megnyugtatasra"
            LocalisationLanguage.SPANISH -> "Buen momento para una calma breve"
            LocalisationLanguage.ENGLISH -> "Good window for a brief reset"
        }
        MentalExerciseWindowType.WIND_DOWN -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodný čas pro večerní zklidnění"
            LocalisationLanguage.HUNGARIAN -> "Jo ido esti lecsendesedesre"
            LocalisationLanguage.SPANISH -> "Buen momento para bajar el ritmo"
            LocalisationLanguage.ENGLISH -> "Good window to wind down"
        }
        MentalExerciseWindowType.SLEEP_PREP -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodný čas pro spánkové cvičení"
            LocalisationLanguage.HUNGARIAN -> "Jo ido alvashoz kapcsolodo gyakorlatra"
            LocalisationLanguage.SPANISH -> "Buen momento para preparar el sueno"
            LocalisationLanguage.ENGLISH -> "Good window for sleep preparation"
        }
    }
}

/**
 * Body is the window text, then a recovery sentence when recoverySensitive is set, then the
 * disclaimer; blank parts are filtered out and the rest joined with single spaces.
 */
private fun mentalExerciseGuidanceBody(
    language: LocalisationLanguage,
    type: MentalExerciseWindowType,
    mindState: MindStateEstimate,
    recoverySensitive: Boolean
): String {
    val base = when (type) {
        MentalExerciseWindowType.RECEPTIVE -> when (language) {
            LocalisationLanguage.CZECH -> "GarveRex vidí klidnější, přítomnější okno. To může sedět hypnóze, meditaci nebo vedené představivosti."
            LocalisationLanguage.HUNGARIAN -> "A GarveRex nyugodtabb, jelenletebb idoszakot lat. Ez illhet hipnozishoz, meditaciohoz vagy vezetett kepzelethez."
            LocalisationLanguage.SPANISH -> "GarveRex ve una ventana mas tranquila y presente. Puede encajar con hipnosis, meditacion o imaginacion guiada."
            LocalisationLanguage.ENGLISH -> "GarveRex sees a calmer, more present window. It may suit hypnosis, meditation, or guided imagery."
        }
        MentalExerciseWindowType.GENTLE_RESET -> when (language) {
            LocalisationLanguage.CZECH -> "Teď se hodí krátká a jednoduchá praxe. Spíš jemné zklidnění než hluboká dlouhá seance."
            LocalisationLanguage.HUNGARIAN -> "Most rovid es egyszeru gyakorlat illik. Inkabb gyenged megnyugtatas, mint hosszu mely ules."
            LocalisationLanguage.SPANISH -> "Ahora encaja una practica corta y sencilla. Mejor calma suave que una sesion larga y profunda."
            LocalisationLanguage.ENGLISH -> "A short, simple practice fits best now. Think gentle settling rather than a long deep session."
        }
        MentalExerciseWindowType.WIND_DOWN -> when (language) {
            LocalisationLanguage.CZECH -> "Toto rytmické okno podporuje méně stimulace. Jemná hypnóza, body scan nebo meditace může dobře sedět."
            LocalisationLanguage.HUNGARIAN -> "Ez a ritmusablak kevesebb ingert tamogat. Gyenged hipnozis, body scan vagy meditacio illhet hozza."
            LocalisationLanguage.SPANISH -> "Esta ventana ritmica favorece menos estimulacion. Hipnosis suave, body scan o meditacion pueden encajar."
            LocalisationLanguage.ENGLISH -> "This rhythm window supports less stimulation. Gentle hypnosis, a body scan, or meditation may fit well."
        }
        MentalExerciseWindowType.SLEEP_PREP -> when (language) {
            LocalisationLanguage.CZECH -> "Pokud chcete cvičit, držte to klidné a nenáročné. Cílem je připravit tělo na odpočinek."
            LocalisationLanguage.HUNGARIAN -> "Ha gyakorolsz, maradjon nyugodt es konnyu. A cel a test pihenesre hangolasa."
            LocalisationLanguage.SPANISH -> "Si practicas ahora, mantenlo calmado y facil. La idea es preparar el cuerpo para descansar."
            LocalisationLanguage.ENGLISH -> "If you practice now, keep it calm and easy. The aim is to prepare the body for rest."
        }
    }
    // The disclaimer is kept only when mind state confidence is at least 45; at 44 it becomes
    // empty and is dropped by the filter.
    val caution = when (language) {
        LocalisationLanguage.CZECH -> "Nejde o EEG, ale o odhad z těla, rytmu a chování."
        LocalisationLanguage.HUNGARIAN -> "Ez nem EEG, hanem test-, ritmus- es viselkedesi jelekbol keszult becsles."
        LocalisationLanguage.SPANISH -> "No es EEG; es una estimacion desde cuerpo, ritmo y conducta."
        LocalisationLanguage.ENGLISH -> "This is not EEG; it is an estimate from body, rhythm, and behaviour markers."
    }.takeIf { mindState.confidence >= 45 }.orEmpty()
    // The caller passes the readiness window's recovery flag, so this sentence follows the same
    // signal as the recovery row in mentalExerciseSignalRows.
    val recovery = if (recoverySensitive) {
        when (language) {
            LocalisationLanguage.CZECH -> "Protože signál vypadá zotavovací, GarveRex drží praxi krátkou a jemnou."
            LocalisationLanguage.HUNGARIAN -> "Mivel a jelek inkabb regeneraciosak, a GarveRex rovid es gyenged gyakorlatot javasol."
            LocalisationLanguage.SPANISH -> "Como las senales parecen de recuperacion, GarveRex mantiene la practica breve y suave."
            LocalisationLanguage.ENGLISH -> "Because recovery signals look softer, GarveRex keeps the practice brief and gentle."
        }
    } else {
        ""
    }
    return listOf(base, recovery, caution).filter { it.isNotBlank() }.joinToString(" ")
}

/**
 * Prefixes the localised readiness status with a per-language label, e.g. "Practice readiness:
 * ready now".
 */
private fun practiceReadinessSummary(
    language: LocalisationLanguage,
    guidance: MentalExerciseGuidance
): String {
    val status = readinessStatusLabel(language, guidance.readinessWindow.status)
    return when (language) {
        LocalisationLanguage.CZECH -> "Připravenost praxe: $status"
        LocalisationLanguage.HUNGARIAN -> "Gyakorlat-keszultseg: $status"
        LocalisationLanguage.SPANISH -> "Preparacion de practica: $status"
        LocalisationLanguage.ENGLISH -> "Practice readiness: $status"
    }
}

/**
 * Rows in fixed order: state confidence, session length, window timing, light, an optional
 * recovery row, mind state and four likelihood rows, giving nine or ten rows.
 */
private fun mentalExerciseSignalRows(
    language: LocalisationLanguage,
    guidance: MentalExerciseGuidance,
    normalisedInput: NormalisedRhythmInput,
    use24HourTime: Boolean
): List<String> {
    val mindState = guidance.mindStateEstimate
    val readiness = guidance.readinessWindow
    return buildList {
        add(stateConfidenceRow(language, mindState.confidence))
        add(sessionLengthRow(language, readiness.sessionLengthMinMinutes, readiness.sessionLengthMaxMinutes))
        add(windowTimingRow(language, guidance, use24HourTime))
        add(lightExposureConfidenceRow(language, normalisedInput))
        if (readiness.recoverySensitive) add(recoverySensitivityRow(language))
        add(
            when (language) {
                LocalisationLanguage.CZECH -> "Stav mysli: ${mindStateLabel(language, mindState.label)}"
                LocalisationLanguage.HUNGARIAN -> "Elmeallapot: ${mindStateLabel(language, mindState.label)}"
                LocalisationLanguage.SPANISH -> "Estado mental: ${mindStateLabel(language, mindState.label)}"
                LocalisationLanguage.ENGLISH -> "Mind state: ${mindStateLabel(language, mindState.label)}"
            }
        )
        addAll(mindStateLikelihoodRows(language, mindState))
    }
}

/**
 * Likelihoods are printed as given followed by a percent sign, in the order relaxation, arousal,
 * transition, sleep.
 */
private fun mindStateLikelihoodRows(
    language: LocalisationLanguage,
    mindState: MindStateEstimate
): List<String> {
    return listOf(
        "${mindStateLikelihoodLabel(language, "relaxation")}: ${mindState.relaxationLikelihood}%",
        "${mindStateLikelihoodLabel(language, "arousal")}: ${mindState.arousalLikelihood}%",
        "${mindStateLikelihoodLabel(language, "transition")}: ${mindState.transitionLikelihood}%",
        "${mindStateLikelihoodLabel(language, "sleep")}: ${mindState.sleepLikelihood}%"
    )
}

/**
 * Short lowercase status phrase, embedded by practiceReadinessSummary after its colon.
 */
private fun readinessStatusLabel(
    language: LocalisationLanguage,
    status: MentalExerciseReadinessStatus
): String {
    return when (status) {
        MentalExerciseReadinessStatus.READY_NOW -> when (language) {
            LocalisationLanguage.CZECH -> "vhodné teď"
            LocalisationLanguage.HUNGARIAN -> "most jo"
            LocalisationLanguage.SPANISH -> "lista ahora"
            LocalisationLanguage.ENGLISH -> "ready now"
        }
        MentalExerciseReadinessStatus.BRIEF_NOW -> when (language) {
            LocalisationLanguage.CZECH -> "krátce teď"
            LocalisationLanguage.HUNGARIAN -> "roviden most"
            LocalisationLanguage.SPANISH -> "breve ahora"
            LocalisationLanguage.ENGLISH -> "brief now"
        }
        MentalExerciseReadinessStatus.NEXT_BETTER -> when (language) {
            LocalisationLanguage.CZECH -> "další okno bude lepší"
            LocalisationLanguage.HUNGARIAN -> "a kovetkezo ablak jobb"
            LocalisationLanguage.SPANISH -> "la proxima ventana es mejor"
            LocalisationLanguage.ENGLISH -> "next window is better"
        }
        MentalExerciseReadinessStatus.SLEEP_PREP_NOW -> when (language) {
            LocalisationLanguage.CZECH -> "příprava na spánek teď"
            LocalisationLanguage.HUNGARIAN -> "alvasra hangolas most"
            LocalisationLanguage.SPANISH -> "preparar sueno ahora"
            LocalisationLanguage.ENGLISH -> "sleep prep now"
        }
        MentalExerciseReadinessStatus.RECOVERY_GENTLE -> when (language) {
            LocalisationLanguage.CZECH -> "jemně kvůli zotavení"
            LocalisationLanguage.HUNGARIAN -> "gyengeden, regeneracio miatt"
            LocalisationLanguage.SPANISH -> "suave por recuperacion"
            LocalisationLanguage.ENGLISH -> "gentle for recovery"
        }
    }
}

/**
 * Combines the tier word with the raw percentage, e.g. "State confidence: medium (64%)".
 */
private fun stateConfidenceRow(
    language: LocalisationLanguage,
    confidence: Int
): String {
    val tier = confidenceTierLabel(language, confidence)
    return when (language) {
        LocalisationLanguage.CZECH -> "Jistota stavu: $tier ($confidence%)"
        LocalisationLanguage.HUNGARIAN -> "Allapotbizonyossag: $tier ($confidence%)"
        LocalisationLanguage.SPANISH -> "Confianza del estado: $tier ($confidence%)"
        LocalisationLanguage.ENGLISH -> "State confidence: $tier ($confidence%)"
    }
}

/**
 * 72 and above is high, 50 to 71 medium, below 50 low; e.g. 71 reads medium and 49 low.
 */
private fun confidenceTierLabel(
    language: LocalisationLanguage,
    confidence: Int
): String {
    return when {
        confidence >= 72 -> when (language) {
            LocalisationLanguage.CZECH -> "vysoká"
            LocalisationLanguage.HUNGARIAN -> "magas"
            LocalisationLanguage.SPANISH -> "alta"
            LocalisationLanguage.ENGLISH -> "high"
        }
        confidence >= 50 -> when (language) {
            LocalisationLanguage.CZECH -> "střední"
            LocalisationLanguage.HUNGARIAN -> "kozepes"
            LocalisationLanguage.SPANISH -> "media"
            LocalisationLanguage.ENGLISH -> "medium"
        }
        else -> when (language) {
            LocalisationLanguage.CZECH -> "nízká"
            LocalisationLanguage.HUNGARIAN -> "alacsony"
            LocalisationLanguage.SPANISH -> "baja"
            LocalisationLanguage.ENGLISH -> "low"
        }
    }
}

/**
 * Prints minimum and maximum as given, with no check that minimum does not exceed maximum.
 */
private fun sessionLengthRow(
    language: LocalisationLanguage,
    minMinutes: Int,
    maxMinutes: Int
): String = when (language) {
    LocalisationLanguage.CZECH -> "Délka: $minMinutes-$maxMinutes min"
    LocalisationLanguage.HUNGARIAN -> "Hossz: $minMinutes-$maxMinutes perc"
    LocalisationLanguage.SPANISH -> "Duracion: $minMinutes-$maxMinutes min"
    LocalisationLanguage.ENGLISH -> "Length: $minMinutes-$maxMinutes min"
}

/**
 * Shows the next better window when one exists, otherwise the current window; the two are never
 * shown together.
 */
private fun windowTimingRow(
    language: LocalisationLanguage,
    guidance: MentalExerciseGuidance,
    use24HourTime: Boolean
): String {
    val readiness = guidance.readinessWindow
    fun formattedWindow(start: LocalTime, end: LocalTime): String {
        return "${TimeUtils.formatTime(start, use24HourTime)}-${TimeUtils.formatTime(end, use24HourTime)}"
    }
    val currentWindow = formattedWindow(readiness.currentStart, readiness.currentEnd)
    // A missing end is taken as start plus 75 minutes, e.g. 21:00 gives 22:15, and LocalTime
    // wraps, so 23:30 gives 00:45.
    val betterWindow = readiness.nextBetterStart?.let { start ->
        val end = readiness.nextBetterEnd ?: start.plusMinutes(75)
        formattedWindow(start, end)
    }
    return if (betterWindow != null) {
        when (language) {
            LocalisationLanguage.CZECH -> "Další lepší: $betterWindow"
            LocalisationLanguage.HUNGARIAN -> "Kovetkezo jobb: $betterWindow"
            LocalisationLanguage.SPANISH -> "Proxima mejor: $betterWindow"
            LocalisationLanguage.ENGLISH -> "Next better: $betterWindow"
        }
    } else {
        when (language) {
            LocalisationLanguage.CZECH -> "Okno teď: $currentWindow"
            LocalisationLanguage.HUNGARIAN -> "Mostani ablak: $currentWindow"
            LocalisationLanguage.SPANISH -> "Ventana actual: $currentWindow"
            LocalisationLanguage.ENGLISH -> "Window now: $currentWindow"
        }
    }
}

/**
 * Describes how well the light signal is supported, as a label plus an optional percentage.
 */
private fun lightExposureConfidenceRow(
    language: LocalisationLanguage,
    normalisedInput: NormalisedRhythmInput
): String {
    // toInt truncates a fractional score, so 69.9 becomes 69 and lands in the partial band.
    val confidence = normalisedInput.lightExposureConfidenceScore?.toInt()
    // Checked in order: a missing light score wins over any confidence, then a missing confidence
    // reads as inferred, then 70 and above strong, 45 and above partial, below that uncertain.
    val confidenceLabel = when {
        normalisedInput.lightExposureScore == null -> when (language) {
            LocalisationLanguage.CZECH -> "chybí"
            LocalisationLanguage.HUNGARIAN -> "hianyzik"
            LocalisationLanguage.SPANISH -> "faltante"
            LocalisationLanguage.ENGLISH -> "missing"
        }
        confidence == null -> when (language) {
            LocalisationLanguage.CZECH -> "odvozená"
            LocalisationLanguage.HUNGARIAN -> "becsult"
            LocalisationLanguage.SPANISH -> "inferida"
            LocalisationLanguage.ENGLISH -> "inferred"
        }
        confidence >= 70 -> when (language) {
            LocalisationLanguage.CZECH -> "silná"
            LocalisationLanguage.HUNGARIAN -> "eros"
            LocalisationLanguage.SPANISH -> "fuerte"
            LocalisationLanguage.ENGLISH -> "strong"
        }
        confidence >= 45 -> when (language) {
            LocalisationLanguage.CZECH -> "částečná"
            LocalisationLanguage.HUNGARIAN -> "reszleges"
            LocalisationLanguage.SPANISH -> "parcial"
            LocalisationLanguage.ENGLISH -> "partial"
        }
        else -> when (language) {
            LocalisationLanguage.CZECH -> "nejistá"
            LocalisationLanguage.HUNGARIAN -> "bizonytalan"
            LocalisationLanguage.SPANISH -> "incierta"
            LocalisationLanguage.ENGLISH -> "uncertain"
        }
    }
    // The percentage is appended whenever a confidence exists, even when the label says the light
    // score is missing.
    val confidenceSuffix = confidence?.let { " ($it%)" }.orEmpty()
    return when (language) {
        LocalisationLanguage.CZECH -> "Světlo: $confidenceLabel$confidenceSuffix"
        LocalisationLanguage.HUNGARIAN -> "Feny: $confidenceLabel$confidenceSuffix"
        LocalisationLanguage.SPANISH -> "Luz: $confidenceLabel$confidenceSuffix"
        LocalisationLanguage.ENGLISH -> "Light: $confidenceLabel$confidenceSuffix"
    }
}

/**
 * Added only when the readiness window is recovery sensitive.
 */
private fun recoverySensitivityRow(language: LocalisationLanguage): String = when (language) {
    LocalisationLanguage.CZECH -> "Zotavení: jemný režim"
    LocalisationLanguage.HUNGARIAN -> "Regeneracio: gyenged mod"
    LocalisationLanguage.SPANISH -> "Recuperacion: modo suave"
    LocalisationLanguage.ENGLISH -> "Recovery: gentle mode"
}

/**
 * Display name for each mind state label, used in the mind state row.
 */
private fun mindStateLabel(
    language: LocalisationLanguage,
    label: MindStateLabel
): String {
    return when (label) {
        MindStateLabel.SETTLED -> when (language) {
            LocalisationLanguage.CZECH -> "Uklidněný"
            LocalisationLanguage.HUNGARIAN -> "Megnyugodott"
            LocalisationLanguage.SPANISH -> "Sereno"
            LocalisationLanguage.ENGLISH -> "Settled"
        }
        MindStateLabel.ACTIVATED -> when (language) {
            LocalisationLanguage.CZECH -> "Aktivovaný"
            LocalisationLanguage.HUNGARIAN -> "Aktivalt"
            LocalisationLanguage.SPANISH -> "Activado"
            LocalisationLanguage.ENGLISH -> "Activated"
        }
        MindStateLabel.TRANSITION -> when (language) {
            LocalisationLanguage.CZECH -> "Přechodový"
            LocalisationLanguage.HUNGARIAN -> "Atmeneti"
            LocalisationLanguage.SPANISH -> "Transicion"
            LocalisationLanguage.ENGLISH -> "Transition"
        }
        MindStateLabel.SLEEP_READY -> when (language) {
            LocalisationLanguage.CZECH -> "Připravený na spánek"
            LocalisationLanguage.HUNGARIAN -> "Alvasra kesz"
            LocalisationLanguage.SPANISH -> "Listo para dormir"
            LocalisationLanguage.ENGLISH -> "Sleep-ready"
        }
        MindStateLabel.MIXED -> when (language) {
            LocalisationLanguage.CZECH -> "Smíšený"
            LocalisationLanguage.HUNGARIAN -> "Vegyes"
            LocalisationLanguage.SPANISH -> "Mixto"
            LocalisationLanguage.ENGLISH -> "Mixed"
        }
    }
}

/**
 * Keys are matched as plain strings; anything other than the first three keys, "sleep" included,
 * gets the sleep label.
 */
private fun mindStateLikelihoodLabel(
    language: LocalisationLanguage,
    key: String
): String {
    return when (key) {
        "relaxation" -> when (language) {
            LocalisationLanguage.CZECH -> "Relaxace"
            LocalisationLanguage.HUNGARIAN -> "Relaxacio"
            LocalisationLanguage.SPANISH -> "Relajacion"
            LocalisationLanguage.ENGLISH -> "Relaxation"
        }
        "arousal" -> when (language) {
            LocalisationLanguage.CZECH -> "Aktivace"
            LocalisationLanguage.HUNGARIAN -> "Aktivacio"
            LocalisationLanguage.SPANISH -> "Activacion"
            LocalisationLanguage.ENGLISH -> "Arousal"
        }
        "transition" -> when (language) {
            LocalisationLanguage.CZECH -> "Přechod"
            LocalisationLanguage.HUNGARIAN -> "Atmenet"
            LocalisationLanguage.SPANISH -> "Transicion"
            LocalisationLanguage.ENGLISH -> "Transition"
        }
        else -> when (language) {
            LocalisationLanguage.CZECH -> "Spánek"
            LocalisationLanguage.HUNGARIAN -> "Alvas"
            LocalisationLanguage.SPANISH -> "Sueno"
            LocalisationLanguage.ENGLISH -> "Sleep"
        }
    }
}

/**
 * Display name for each practice; BODY_SCAN keeps the English term for Czech, Hungarian and
 * English.
 */
private fun mentalExercisePracticeLabel(
    language: LocalisationLanguage,
    practice: MentalExercisePractice
): String {
    return when (practice) {
        MentalExercisePractice.HYPNOSIS -> when (language) {
            LocalisationLanguage.CZECH -> "Hypnóza"
            LocalisationLanguage.HUNGARIAN -> "Hipnozis"
            LocalisationLanguage.SPANISH -> "Hipnosis"
            LocalisationLanguage.ENGLISH -> "Hypnosis"
        }
        MentalExercisePractice.MEDITATION -> when (language) {
            LocalisationLanguage.CZECH -> "Meditace"
            LocalisationLanguage.HUNGARIAN -> "Meditacio"
            LocalisationLanguage.SPANISH -> "Meditacion"
            LocalisationLanguage.ENGLISH -> "Meditation"
        }
        MentalExercisePractice.BREATHWORK -> when (language) {
            LocalisationLanguage.CZECH -> "Dechové cvičení"
            LocalisationLanguage.HUNGARIAN -> "Legzesgyakorlat"
            LocalisationLanguage.SPANISH -> "Respiracion"
            LocalisationLanguage.ENGLISH -> "Breathwork"
        }
        MentalExercisePractice.BODY_SCAN -> when (language) {
            LocalisationLanguage.CZECH,
            LocalisationLanguage.HUNGARIAN,
            LocalisationLanguage.ENGLISH -> "Body scan"
            LocalisationLanguage.SPANISH -> "Escaneo corporal"
        }
        MentalExercisePractice.GUIDED_IMAGERY -> when (language) {
            LocalisationLanguage.CZECH -> "Vedená představivost"
            LocalisationLanguage.HUNGARIAN -> "Vezetett kepzelet"
            LocalisationLanguage.SPANISH -> "Imaginacion guiada"
            LocalisationLanguage.ENGLISH -> "Guided imagery"
        }
        MentalExercisePractice.MENTAL_REHEARSAL -> when (language) {
            LocalisationLanguage.CZECH -> "Mentální nácvik"
            LocalisationLanguage.HUNGARIAN -> "Mentalis gyakorlas"
            LocalisationLanguage.SPANISH -> "Ensayo mental"
            LocalisationLanguage.ENGLISH -> "Mental rehearsal"
        }
    }
}

/**
 * Explanatory body for each activity guidance type, shown under the title from
 * currentActivityGuidanceTitle.
 */
private fun currentActivityGuidanceBody(
    language: LocalisationLanguage,
    type: CurrentActivityGuidanceType
): String {
    return when (type) {
        CurrentActivityGuidanceType.FOCUS -> when (language) {
            LocalisationLanguage.CZECH -> "BioTime naznačuje, že teď může lépe sedět náročnější mentální práce nebo klidnější hlubší soustředění."
            LocalisationLanguage.HUNGARIAN -> "A BioTime alapján most jobban illeszkedhet a mélyebb összpontosítás vagy a szellemileg igényesebb munka."
            LocalisationLanguage.SPANISH -> "BioTime sugiere que este momento puede encajar mejor con trabajo mental exigente o concentración profunda."
            LocalisationLanguage.ENGLISH -> "BioTime suggests this window may fit mentally demanding work or deeper concentration better."
        }
        CurrentActivityGuidanceType.LIGHT_ACTIVITY -> when (language) {
            LocalisationLanguage.CZECH -> "Praktičtější úkoly, chůze, lehký pohyb nebo běžné vyřizování mohou působit přirozeněji než tlačit na výkon."
            LocalisationLanguage.HUNGARIAN -> "A gyakorlatiasabb feladatok, séta vagy könnyebb mozgás természetesebben illeszkedhet most."
            LocalisationLanguage.SPANISH -> "Las tareas prácticas, caminar o una actividad ligera pueden encajar mejor ahora que exigir demasiado rendimiento."
            LocalisationLanguage.ENGLISH -> "Practical tasks, walking, or lighter activity may fit more naturally right now than pushing for peak output."
        }
        CurrentActivityGuidanceType.RESET -> when (language) {
            LocalisationLanguage.CZECH -> "Krátká pauza, voda, denní světlo, protažení nebo pár klidných minut může být teď přínosnější než pokračovat bez přestávky."
            LocalisationLanguage.HUNGARIAN -> "Most egy rövid szünet, víz, nappali fény vagy egy kis nyújtás hasznosabb lehet, mint tovább erőltetni."
            LocalisationLanguage.SPANISH -> "Ahora puede ser más útil una pausa breve, agua, luz natural o estirarte un poco que seguir forzando el ritmo."
            LocalisationLanguage.ENGLISH -> "A brief pause, water, daylight, or a little stretching may help more right now than pushing through."
        }
        CurrentActivityGuidanceType.REST -> when (language) {
            LocalisationLanguage.CZECH -> "Klidnější tempo, méně stimulace nebo postupné ztišení může být v tomto rytmovém okně podpůrnější než další nápor aktivit."
            LocalisationLanguage.HUNGARIAN -> "A nyugodtabb temp\u00f3, kevesebb inger vagy fokozatos lecsendesed\u00e9s t\u00e1mogat\u00f3bb lehet ebben az id\u0151szakban."
            LocalisationLanguage.SPANISH -> "Un ritmo más calmado, menos estímulos o empezar a bajar revoluciones puede resultarte más favorable en esta ventana."
            LocalisationLanguage.ENGLISH -> "A calmer pace, less stimulation, or beginning to wind down may be more supportive in this rhythm window."
        }
    }
}
