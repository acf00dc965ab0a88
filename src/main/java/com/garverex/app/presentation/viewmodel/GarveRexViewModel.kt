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
import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.DataQuality
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.HealthCheckInDirection
import com.garverex.app.domain.model.HealthCheckInLevel
import com.garverex.app.domain.model.HealthCheckInSuggestion
import com.garverex.app.domain.model.LocalisationLanguage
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
    private val nowFlow = MutableStateFlow(LocalDateTime.now())

    private val _manualInputs = MutableStateFlow(DailyInputs())
    val manualInputs: StateFlow<DailyInputs> = _manualInputs
    /**
     * Nested combines group six repository flows into two holders so the outer combine takes four
     * flows. Every emission of any source, including the one-second clock tick, reruns the whole
     * pipeline below.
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
            repository.observeRecentDailySummarySnapshots(days = CALIBRATION_DAYS * 2),
        ) { normalisedInput, sourceStatuses, recentSnapshots ->
            RhythmInputs(normalisedInput, sourceStatuses, recentSnapshots)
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
        val now = garveRexInputs.now
        val settings = garveRexInputs.settings
        val inputs = garveRexInputs.inputs
        val normalisedInput = garveRexInputs.normalisedInput
        val sourceStatuses = garveRexInputs.sourceStatuses
        val recentSnapshots = garveRexInputs.recentSnapshots
        // Saved inputs win over the in-memory edits. `_manualInputs` is read here, not combined,
        // so an unsaved slider change only shows up on the next emission, at the latest the next
        // clock tick.
        val effectiveInputs = inputs ?: _manualInputs.value
        val chronotype = estimateChronotypeUseCase(
            override = settings.manualChronotypeOverride.takeIf {
                settings.chronotypeMode == ChronotypeMode.MANUAL
            },
            sleepMidpoint = normalisedInput.sleepMidpoint,
            morningAlertness = effectiveInputs.morningAlertness,
            eveningEnergy = effectiveInputs.eveningEnergy,
        )
        val localBioTime = calculateBioTimeUseCase(
            now = now,
            chronotypePhaseMinutes = chronotype,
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
            perceivedJetLagMinutes = effectiveInputs.perceivedJetLag * 5,
            adaptiveCrsWeights = adaptiveCrsWeights,
        )
        // Decides whether the synced platform BioTime replaces the local estimate. Only device
        // sources count as "device sync"; the platform's own source status is filtered out so it
        // cannot compete with itself.
        val useCrsPlatformBioTime = sourceStatuses
            .filter { it.type != DataSourceType.CRS_PLATFORM_SYNC }
            .mapNotNull { it.lastSyncEpochMillis }
            .maxOrNull()
            .let { latestDeviceSync ->
                when (settings.platformSyncPreference) {
                    // LOCAL_FIRST always keeps the local estimate, even when a platform snapshot
                    // exists.
                    CrsSyncPreference.LOCAL_FIRST -> false
                    // PLATFORM_FIRST uses the platform value whenever sync is enabled and a
                    // snapshot exists, however old it is.
                    CrsSyncPreference.PLATFORM_FIRST -> settings.platformSyncEnabled && crsPlatformSyncState.latestBiotimeSnapshot != null
                    CrsSyncPreference.NEWEST_AVAILABLE -> {
                        if (!settings.platformSyncEnabled || crsPlatformSyncState.latestBiotimeSnapshot == null) {
                            false
                        } else {
                            // The anchor update time is preferred; when it is null, the time the
                            // snapshot was received stands in.
                            val platformSyncedAt = crsPlatformSyncState.latestBiotimeSnapshot.anchorUpdatedAtEpochMillis
                                ?: crsPlatformSyncState.latestBiotimeSnapshot.receivedAtEpochMillis
                            // With no device sync time at all, the platform wins. On an exact tie
                            // the platform also wins because the check is `>=`.
                            latestDeviceSync == null || platformSyncedAt >= latestDeviceSync
                        }
                    }
                }
            }
        // The null check is repeated so the compiler can smart-cast the snapshot inside the
        // branch.
        val bioTime = if (
            useCrsPlatformBioTime &&
            crsPlatformSyncState.latestBiotimeSnapshot != null
        ) {
            val synced = crsPlatformSyncState.latestBiotimeSnapshot
            // Only time, offset, confidence and explanation are replaced; every other field keeps
            // the local computation. The offset is recomputed against the wall clock. Confidence
            // is raised to at least 72 and never lowered. The explanation keeps the first three
            // local lines after the platform line.
            localBioTime.copy(
                bioTime = synced.bioTimeNow,
                offsetMinutes = TimeUtils.minutesBetween(now.toLocalTime(), synced.bioTimeNow),
                confidence = maxOf(localBioTime.confidence, 72),
                explanation = listOf("CRS platform BioTime is currently preferred for display.") + localBioTime.explanation.take(3),
            )
        } else {
            localBioTime
        }
        // CRS receives the offset after any platform override, so the chosen source affects the
        // score as well as the displayed time.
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
            dataQualityScore = normalisedInput.sleepRegularityScore,
            sleepMidpoint = normalisedInput.sleepMidpoint,
            adaptiveCrsWeights = adaptiveCrsWeights,
        )
        // Phase, sleep window, guidance and mood all follow the displayed BioTime, not necessarily
        // the local one.
        val phase = detectCircadianPhaseUseCase(bioTime.bioTime)
        val sleepWindow = predictSleepWindowUseCase(
            now = now.toLocalTime(),
            bioTime = bioTime.bioTime,
            chronotypePhaseMinutes = chronotype,
            sleepDurationHours = normalisedInput.sleepDurationHours,
            sleepRegularityScore = normalisedInput.sleepRegularityScore,
        )
        // A blank setting or an unparseable time both give null, which the bedtime use case
        // receives as "no manual target".
        val bedtimeTarget = settings.alarmTargetTime.takeIf { it.isNotBlank() }?.let(::parseTime)
        val bedtimeSuggestion = suggestBedtimeUseCase(
            snapshots = recentSnapshots,
            chronotypePhaseMinutes = chronotype,
            manualTargetBedtime = bedtimeTarget,
            predictedSleepStart = sleepWindow.start,
        )
        val sleepPressure = estimateSleepPressureUseCase(
            now = now.toLocalTime(),
            predictedSleepWindow = sleepWindow,
            sleepDurationHours = normalisedInput.sleepDurationHours,
        )
        // `lastSyncEpochMillis` here takes the newest of all sources, including platform sync,
        // unlike the device-only check above.
        val dataQuality = computeDataQualityUseCase(
            sources = sourceStatuses,
            inputs = effectiveInputs,
            sensorSnapshot = SensorSnapshot(
                lightExposureScore = normalisedInput.lightExposureScore,
                activityTimingScore = normalisedInput.activityTimingScore,
                hrvScore = normalisedInput.hrvScore,
                restingHeartRateScore = normalisedInput.restingHeartRateScore,
                lastSyncEpochMillis = sourceStatuses.mapNotNull { it.lastSyncEpochMillis }.maxOrNull(),
            ),
        )
        val mood = estimateMoodUseCase(
            crsScore = crs.score,
            bioTimeOffsetMinutes = bioTime.offsetMinutes,
            sleepDurationHours = normalisedInput.sleepDurationHours,
            sleepRegularityScore = normalisedInput.sleepRegularityScore,
            phase = phase,
            fatigue = effectiveInputs.fatigue,
            stress = effectiveInputs.stress,
            calmTension = effectiveInputs.calmTension,
            mentalClarity = effectiveInputs.mentalClarity,
            currentMood = effectiveInputs.currentMood,
            lightExposureScore = normalisedInput.lightExposureScore,
            activityTimingScore = normalisedInput.activityTimingScore,
            hrvScore = normalisedInput.hrvScore,
            dataQualityScore = normalisedInput.sleepRegularityScore,
        )
        val mindState = estimateMindStateUseCase(
            normalisedInput = normalisedInput,
            mood = mood,
            phase = phase,
            sleepPressure = sleepPressure,
            dataQualityScore = dataQuality.score,
        )
        val baseInsights = buildInsightsUseCase(
            crs = crs,
            bioTime = bioTime,
            normalisedInput = normalisedInput,
            mood = mood,
            sleepPressure = sleepPressure,
            dataQuality = dataQuality,
            sleepDurationHours = normalisedInput.sleepDurationHours,
            language = settings.language,
        )
        // The platform line is prepended again here because the insights are built separately from
        // the BioTime explanation. Three base insights are kept, so at most four lines appear.
        val insights = if (useCrsPlatformBioTime && crsPlatformSyncState.latestBiotimeSnapshot != null) {
            listOf("CRS platform BioTime is currently preferred for display.") + baseInsights.take(3)
        } else {
            baseInsights
        }
        val currentActivityGuidance = suggestCurrentActivityGuidanceUseCase(
            bioTime = bioTime.bioTime,
            phase = phase,
            chronotypePhaseMinutes = chronotype,
            moodEnergy = mood.energy,
            crsScore = crs.score,
            dataQualityScore = dataQuality.score,
        )
        val healthCheckInSuggestion = suggestHealthCheckInUseCase(recentSnapshots)
        val mentalExerciseGuidance = suggestMentalExerciseGuidanceUseCase(
            bioTime = bioTime.bioTime,
            phase = phase,
            moodEnergy = mood.energy,
            moodStability = mood.stability,
            crsScore = crs.score,
            dataQualityScore = dataQuality.score,
            sleepPressure = sleepPressure,
            mindState = mindState,
            healthCheckInNeedsAttention = healthCheckInSuggestion != null,
        )
        val activeSignalCount = activeRhythmSignalCount(normalisedInput)
        // Counts distinct dates, so several snapshots on the same day count once.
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
        val state = GarveRexUiState(
            currentDateTimeText = TimeUtils.formatDateTime(now, settings.use24HourTime),
            currentDateText = DateUtils.formatDisplay(now.toLocalDate()),
            bioTimeText = TimeUtils.formatTime(bioTime.bioTime, settings.use24HourTime),
            bioTimeOffsetMinutes = bioTime.offsetMinutes,
            whyBioTimeTitle = whyBioTime.title,
            whyBioTimeBody = whyBioTime.body,
            whyBioTimeSignals = whyBioTime.signals,
            dailyActionAvailable = dailyCoach.action.isNotBlank(),
            dailyActionTitle = dailyCoach.title,
            dailyActionText = dailyCoach.action,
            dailyActionWhy = dailyCoach.why,
            calibrationModeVisible = calibrationMode.show,
            calibrationModeTitle = calibrationMode.title,
            calibrationModeBody = calibrationMode.body,
            calibrationModeProgressLabel = calibrationMode.progressLabel,
            calibrationModeProgress = calibrationMode.progress,
            phase = phase,
            crsScore = crs.score,
            crsLabel = crs.label,
            sleepPressureSummary = sleepPressure,
            predictedSleepWindowText = "${TimeUtils.formatTime(sleepWindow.start, settings.use24HourTime)} - ${TimeUtils.formatTime(sleepWindow.end, settings.use24HourTime)}",
            predictedSleepConfidence = sleepWindow.confidence,
            suggestedBedtimeText = bedtimeSuggestion?.let { TimeUtils.formatTime(it.suggestedBedtime, settings.use24HourTime) }.orEmpty(),
            suggestedBedtimeMinutes = bedtimeSuggestion?.suggestedBedtime?.let(TimeUtils::localTimeToMinutes),
            suggestedBedtimeConfidence = bedtimeSuggestion?.confidence ?: 0,
            bedtimeSuggestionExplanation = bedtimeSuggestion?.explanation.orEmpty(),
            bedtimeReminderSummary = if (!settings.bedtimeReminderEnabled || bedtimeSuggestion == null) {
                ""
            } else {
                // An already scheduled reminder time takes precedence. Otherwise the time is the
                // suggested bedtime minus the lead minutes, e.g. 22:30 with 45 minutes gives
                // 21:45. LocalTime wraps at midnight, so 00:15 minus 30 gives 23:45.
                val reminderText = settings.bedtimeReminderScheduledEpochMillis?.let {
                    TimeUtils.formatTime(
                        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalTime(),
                        settings.use24HourTime,
                    )
                } ?: TimeUtils.formatTime(
                    bedtimeSuggestion.suggestedBedtime.minusMinutes(settings.bedtimeReminderLeadMinutes.toLong()),
                    settings.use24HourTime,
                )
                when (settings.language) {
                    LocalisationLanguage.CZECH -> "Připomínka $reminderText"
                    LocalisationLanguage.HUNGARIAN -> "Emlékeztető $reminderText"
                    LocalisationLanguage.SPANISH -> "Recordatorio $reminderText"
                    LocalisationLanguage.ENGLISH -> "Reminder $reminderText"
                }
            },
            currentActivityGuidanceAvailable = settings.rhythmGuidanceRemindersEnabled,
            currentActivityGuidanceTitle = if (settings.rhythmGuidanceRemindersEnabled) currentActivityGuidanceTitle(settings.language, currentActivityGuidance.type) else "",
            currentActivityGuidanceSummary = if (settings.rhythmGuidanceRemindersEnabled) currentActivityGuidanceBody(settings.language, currentActivityGuidance.type) else "",
            currentActivityGuidancePrimaryTask = if (settings.rhythmGuidanceRemindersEnabled) currentActivityTaskLabel(settings.language, currentActivityGuidance.primaryTask) else "",
            currentActivityGuidanceSupportingTasks = if (settings.rhythmGuidanceRemindersEnabled) currentActivityGuidance.supportingTasks.map { currentActivityTaskLabel(settings.language, it) } else emptyList(),
            currentActivityGuidanceConfidence = if (settings.rhythmGuidanceRemindersEnabled) currentActivityGuidance.confidence else 0,
            mentalExerciseGuidanceAvailable = settings.rhythmGuidanceRemindersEnabled,
            mentalExerciseGuidanceTitle = if (settings.rhythmGuidanceRemindersEnabled) mentalExerciseGuidanceTitle(settings.language, mentalExerciseGuidance.type) else "",
            mentalExerciseGuidanceSummary = if (settings.rhythmGuidanceRemindersEnabled) mentalExerciseGuidanceBody(settings.language, mentalExerciseGuidance.type, mentalExerciseGuidance.mindStateEstimate, mentalExerciseGuidance.readinessWindow.recoverySensitive) else "",
            mentalExerciseGuidanceReadinessSummary = if (settings.rhythmGuidanceRemindersEnabled) practiceReadinessSummary(settings.language, mentalExerciseGuidance) else "",
            mentalExerciseGuidanceSignals = if (settings.rhythmGuidanceRemindersEnabled) mentalExerciseSignalRows(settings.language, mentalExerciseGuidance, normalisedInput, settings.use24HourTime) else emptyList(),
            mentalExercisePrimaryPractice = if (settings.rhythmGuidanceRemindersEnabled) mentalExercisePracticeLabel(settings.language, mentalExerciseGuidance.primaryPractice) else "",
            mentalExerciseSupportingPractices = if (settings.rhythmGuidanceRemindersEnabled) mentalExerciseGuidance.supportingPractices.map { mentalExercisePracticeLabel(settings.language, it) } else emptyList(),
            mentalExerciseGuidanceConfidence = if (settings.rhythmGuidanceRemindersEnabled) mentalExerciseGuidance.confidence else 0,
            healthCheckInAvailable = healthCheckInSuggestion != null,
            healthCheckInTitle = healthCheckInSuggestion?.let { healthSignalTitle(settings.language, it) }.orEmpty(),
            healthCheckInSummary = healthCheckInSuggestion?.let { healthSignalBody(settings.language, it) }.orEmpty(),
            healthCheckInRecoveryWatch = healthCheckInSuggestion?.level == HealthCheckInLevel.CHECK_IN,
            healthCheckInConfidence = healthCheckInSuggestion?.confidence ?: 0,
            alarmScheduledText = settings.alarmScheduledEpochMillis?.let {
                // Epoch millis are shown in the device's current zone. A zone change therefore
                // shifts the displayed alarm time.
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
            estimatedChronotypeLabel = chronotype,
            dataQualityLabel = dataQuality.label,
            dataQualityScore = dataQuality.score,
            estimatedMoodLabel = mood.label,
            moodValence = mood.valence,
            moodEnergy = mood.energy,
            moodStability = mood.stability,
            moodConfidence = mood.confidence,
            moodSummary = buildMoodSummary(settings.language, mood),
            moodExplanation = mood.explanation,
            insights = insights,
            dataSources = sourceStatuses,
            selectedLanguage = settings.language,
            reducedMotion = false,
        )
        // A null time is stored as minute 0 in the snapshot. A null sleep midpoint stays null.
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
                current = adaptiveCrsWeights,
                input = normalisedInput,
                bioTimeOffsetMinutes = bioTime.offsetMinutes,
                dataQualityScore = dataQuality.score,
                day = now.toLocalDate(),
            ),
        )
    }.onEach { result ->
        // Persisting is best effort; a failure must not break the UI stream.
        runCatching {
            // Runs on every emission, so while the screen is subscribed the snapshot and weights
            // are written once per second. The repository has to tolerate repeated writes for the
            // same day.
            repository.saveDailySummarySnapshot(result.snapshot)
            // Null means the weights are left unchanged.
            result.nextAdaptiveWeights?.let { repository.updateAdaptiveCrsWeights(it) }
        }
    }.map { result -> result.state }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = GarveRexUiState(),
    )

    /**
     * Three independent coroutines, all cancelled with viewModelScope. A refresh failure here is
     * swallowed so the ViewModel still starts.
     */
    init {
        viewModelScope.launch {
            runCatching { repository.refreshSourceStatuses() }
        }
        viewModelScope.launch {
            repository.observeLatestInputs().collect { latest ->
                if (_manualInputs.value == DailyInputs()) {
                    _manualInputs.value = latest ?: DailyInputs()
                }
            }
        }
        // Ticks the clock once per second so the UI state is recomputed.
        viewModelScope.launch {
            // Drives `nowFlow`. A new LocalDateTime differs every tick, so the StateFlow always
            // emits and the pipeline always recomputes.
            while (isActive) {
                nowFlow.value = LocalDateTime.now()
                delay(1_000)
            }
        }
    }

    fun onEvent(event: GarveRexEvent) {
        when (event) {
            is GarveRexEvent.UpdateBedtime -> _manualInputs.value = _manualInputs.value.copy(bedtime = event.bedtime)
            is GarveRexEvent.UpdateWakeTime -> _manualInputs.value = _manualInputs.value.copy(wakeTime = event.wakeTime)
            is GarveRexEvent.UpdateSlider -> updateSlider(event.field, event.value)
            is GarveRexEvent.UpdateNote -> _manualInputs.value = _manualInputs.value.copy(note = event.note)
            // Each Refresh launches its own coroutine. Rapid taps can run refreshes concurrently.
            GarveRexEvent.Refresh -> viewModelScope.launch { repository.refreshSourceStatuses() }
            // Persists the current in-memory inputs. Once the repository emits them they take
            // precedence in `effectiveInputs`.
            GarveRexEvent.SaveInputs -> saveInputs()
        }
    }

    /**
     * Unparseable text clears the bedtime to null instead of keeping the previous value.
     */
    fun setBedtimeFromText(value: String) {
        onEvent(GarveRexEvent.UpdateBedtime(parseTime(value)))
    }

    /**
     * Unparseable text clears the wake time to null in the same way.
     */
    fun setWakeTimeFromText(value: String) {
        onEvent(GarveRexEvent.UpdateWakeTime(parseTime(value)))
    }

    /**
     * Values are stored as given, with no clamping, so any range limit must come from the UI.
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

    private fun saveInputs() {
        viewModelScope.launch {
            repository.saveDailyInputs(_manualInputs.value)
        }
    }

    /**
     * Uses the ISO format, so "07:30" and "07:30:15" parse but "7:30" or "7.30" return null.
     */
    private fun parseTime(value: String): LocalTime? = runCatching { LocalTime.parse(value) }.getOrNull()

    private fun buildMoodSummary(
        language: LocalisationLanguage,
        mood: MoodEstimate,
    ): String {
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
        // Confidence bands: 75 and above is strong, 55–74 is moderate, below 55 is the softer
        // note. The same cut-offs apply in every language.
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
     * Counts the 13 rhythm fields that are present. TARGET_SIGNAL_COUNT is 8, so more than 8
     * signals still caps the signal score at 1.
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

    private fun buildWhyBioTime(
        language: LocalisationLanguage,
        bioTime: BioTimeComputation,
        normalisedInput: NormalisedRhythmInput,
        dataQuality: DataQuality,
        sourceStatuses: List<DataSourceStatus>,
        usePlatformBioTime: Boolean,
    ): WhyBioTimeUi {
        // Unknown keys, including "manual", fall through to the manual check-in label. The
        // platform label is the same in every language.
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

        // Labels keep the order sleep, light, movement, recovery, platform. The manual label
        // appears only when none of the others were added.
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
            if (
                usePlatformBioTime ||
                sourceStatuses.any { it.type == DataSourceType.CRS_PLATFORM_SYNC && it.enabled && it.available }
            ) {
                // Added when the platform value is shown, or when a platform source is both
                // enabled and available, even if it is not being used.
                add(signal("platform"))
            }
            if (isEmpty()) {
                add(signal("manual"))
            }
        }

        val intro = when (language) {
            LocalisationLanguage.ENGLISH -> "BioTime estimates where your body clock appears to be today. It is not a diagnosis. As GarveRex sees more steady days and signals, this estimate should become calmer."
            LocalisationLanguage.SPANISH -> "BioTime estima dónde podría estar hoy tu reloj corporal. No es un diagnóstico. Cuantos más días y señales regulares tenga GarveRex, más estable será la estimación."
            LocalisationLanguage.CZECH -> "BioTime je odhad toho, kde se dnes může nacházet váš tělesný čas. Není to diagnóza. Čím více pravidelných dní a signálů GarveRex má, tím klidnější bude odhad."
            LocalisationLanguage.HUNGARIAN -> "A BioTime becslés arra, hol tarthat ma a belső órád. Nem diagnózis. Minél több következetes napot és jelet lát a GarveRex, annál nyugodtabb lesz az eredmény."
        }
        val offsetNote = when {
            // Uses the absolute offset, so being 120 minutes early or late both add the note.
            abs(bioTime.offsetMinutes) >= 120 -> when (language) {
                LocalisationLanguage.ENGLISH -> " A bigger gap usually means some daily cues are not lining up yet."
                LocalisationLanguage.SPANISH -> " Una diferencia grande suele significar que algunas señales del día aún no están alineadas."
                LocalisationLanguage.CZECH -> " Větší rozdíl obvykle znamená, že některé denní signály se ještě nesrovnaly."
                LocalisationLanguage.HUNGARIAN -> " A nagyobb különbség általában azt jelenti, hogy néhány napi jel még nem állt össze."
            }
            else -> ""
        }
        // Below 70 the partial-data note is appended. 70 itself counts as full data here.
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

    private fun buildDailyCoach(
        language: LocalisationLanguage,
        insights: List<String>,
        offsetMinutes: Int,
        dataQuality: DataQuality,
        normalisedInput: NormalisedRhythmInput,
    ): DailyCoachUi {
        // These prefixes must match the wording used by the insights builder exactly, or the
        // insight is not picked up and the fallback is used.
        val prefixes = listOf(
            "One step today:",
            "Today's one action:",
            "Jeden krok dnes:",
            "Mai egy lépés:",
            "Un paso hoy:",
        )
        // Takes the text after the first colon of the first matching insight. A matching insight
        // with nothing after the colon yields an empty action, which hides the daily action card.
        val insightAction = insights
            .firstOrNull { insight -> prefixes.any { prefix -> insight.startsWith(prefix) } }
            ?.substringAfter(":")
            ?.trim()

        // The branches are checked in order: low data quality wins over a large offset, and a
        // large offset wins over irregular sleep.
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

    private fun buildCalibrationMode(
        language: LocalisationLanguage,
        historyDays: Int,
        activeSignalCount: Int,
        dataQuality: DataQuality,
    ): CalibrationModeUi {
        // Example: 3 history days and 5 signals give 3/7 × 0.62 ≈ 0.266 plus 5/8 × 0.38 ≈ 0.238,
        // so progress ≈ 0.50.
        val clampedHistoryDays = historyDays.coerceIn(0, CALIBRATION_DAYS)
        val historyScore = (clampedHistoryDays / CALIBRATION_DAYS.toFloat())
        val signalScore = (activeSignalCount / TARGET_SIGNAL_COUNT.toFloat()).coerceIn(0f, 1f)
        val progress = ((historyScore * 0.62f) + (signalScore * 0.38f)).coerceIn(0f, 1f)
        // Shown while any condition holds. Progress can reach 1.0 while the card is still visible,
        // e.g. with 7 days and 8 signals but quality below 70.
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
                // With zero history days the label still reads "Day 1".
                LocalisationLanguage.ENGLISH -> "Day ${clampedHistoryDays.coerceAtLeast(1)} of $CALIBRATION_DAYS | active signals: $activeSignalCount"
                LocalisationLanguage.SPANISH -> "Día ${clampedHistoryDays.coerceAtLeast(1)} de $CALIBRATION_DAYS | señales activas: $activeSignalCount"
                LocalisationLanguage.CZECH -> "Den ${clampedHistoryDays.coerceAtLeast(1)} z $CALIBRATION_DAYS | aktivní signály: $activeSignalCount"
                LocalisationLanguage.HUNGARIAN -> "${clampedHistoryDays.coerceAtLeast(1)}. nap / $CALIBRATION_DAYS | aktív jelek: $activeSignalCount"
            },
            progress = progress,
        )
    }

    private fun healthCheckInTitle(language: LocalisationLanguage): String = when (language) {
        LocalisationLanguage.CZECH -> "Jemné doporučení ke kontrole zdraví"
        LocalisationLanguage.HUNGARIAN -> "Finom egeszsegugyi ellenorzes-javaslat"
        LocalisationLanguage.SPANISH -> "Sugerencia suave de revision de salud"
        LocalisationLanguage.ENGLISH -> "Gentle health check-in suggestion"
    }

    private fun healthCheckInBody(language: LocalisationLanguage, suggestion: HealthCheckInSuggestion): String {
        val offsetShift = abs(suggestion.offsetShiftMinutes)
        // Formats the absolute shift, e.g. -95 becomes "1 h 35 min" and 45 becomes "45 min". A
        // null shift drops the sleep sentence entirely.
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
     * Title depends only on the level. CHECK_IN uses the stronger wording.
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

    private fun healthSignalBody(language: LocalisationLanguage, suggestion: HealthCheckInSuggestion): String {
        // CHECK_IN uses the doctor-oriented text. Every other level gets the gentler recovery
        // wording below.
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
     * Groups the first three flows so the outer combine receives a single value for them.
     */
    private data class BaseInputs(
        val now: LocalDateTime,
        val settings: AppSettings,
        val inputs: DailyInputs?,
    )

    private data class RhythmInputs(
        val normalisedInput: NormalisedRhythmInput,
        val sourceStatuses: List<DataSourceStatus>,
        val recentSnapshots: List<DailySummarySnapshot>,
    )

    /**
     * Merges both groups so the computation reads all inputs from one place.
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
     * Carries the UI state and the values to persist through onEach. Only `state` reaches
     * subscribers.
     */
    private data class GarveRexRenderResult(
        val state: GarveRexUiState,
        val snapshot: DailySummarySnapshot,
        val nextAdaptiveWeights: AdaptiveCrsWeights?,
    )

    private data class WhyBioTimeUi(
        val title: String,
        val body: String,
        val signals: List<String>,
    )

    private data class DailyCoachUi(
        val title: String,
        val action: String,
        val why: String,
    )

    private data class CalibrationModeUi(
        val show: Boolean,
        val title: String,
        val body: String,
        val progressLabel: String,
        val progress: Float,
    )

    /**
     * CALIBRATION_DAYS also sets the snapshot history request, which is twice this value.
     */
    companion object {
        private const val TARGET_SIGNAL_COUNT = 8
        private const val CALIBRATION_DAYS = 7
    }

}
