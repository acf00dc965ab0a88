// Same package as OnCreateContent, which calls these on its container without an import.
package com.garverex.app

import com.garverex.app.di.AppContainer
import com.garverex.app.domain.usecase.BuildFeelingTimelineUseCase
import com.garverex.app.presentation.viewmodel.ExportViewModel
import com.garverex.app.presentation.viewmodel.GarveRexViewModel
import com.garverex.app.presentation.viewmodel.SettingsViewModel
import com.garverex.app.presentation.viewmodel.SourcesViewModel
import com.garverex.app.presentation.viewmodel.TrendsViewModel

/**
 * The view models OnCreateContent creates, each from the container's repository and use cases.
 */
internal fun AppContainer.garveRexViewModelInit(): GarveRexViewModel =
    GarveRexViewModel(
        repository = repository,
        stringsProvider = stringsProvider,
        calculateBioTimeUseCase = calculateBioTimeUseCase,
        calculateCrsUseCase = calculateCrsUseCase,
        detectCircadianPhaseUseCase = detectCircadianPhaseUseCase,
        predictSleepWindowUseCase = predictSleepWindowUseCase,
        estimateChronotypeUseCase = estimateChronotypeUseCase,
        estimateMindStateUseCase = estimateMindStateUseCase,
        estimateMoodUseCase = estimateMoodUseCase,
        estimateSleepPressureUseCase = estimateSleepPressureUseCase,
        computeDataQualityUseCase = computeDataQualityUseCase,
        buildInsightsUseCase = buildInsightsUseCase,
        suggestCurrentActivityGuidanceUseCase = suggestCurrentActivityGuidanceUseCase,
        suggestMentalExerciseGuidanceUseCase = suggestMentalExerciseGuidanceUseCase,
        suggestBedtimeUseCase = suggestBedtimeUseCase,
        suggestHealthCheckInUseCase = suggestHealthCheckInUseCase,
        updateAdaptiveCrsWeightsUseCase = updateAdaptiveCrsWeightsUseCase,
    )

/** BuildFeelingTimelineUseCase keeps no state, so each TrendsViewModel gets its own. */
internal fun AppContainer.trendsViewModelInit(): TrendsViewModel =
    TrendsViewModel(
        repository = repository,
        buildFeelingTimelineUseCase = BuildFeelingTimelineUseCase(),
    )

internal fun AppContainer.sourcesViewModelInit(): SourcesViewModel = SourcesViewModel(repository)

internal fun AppContainer.exportViewModelInit(): ExportViewModel =
    ExportViewModel(
        repository = repository,
        exportCsvUseCase = exportCsvUseCase,
        exportJsonUseCase = exportJsonUseCase,
        buildWellbeingSummaryUseCase = buildWellbeingSummaryUseCase,
        buildClinicianSupportSummaryUseCase = buildClinicianSupportSummaryUseCase,
        computeDataQualityUseCase = computeDataQualityUseCase,
    )

internal fun AppContainer.settingsViewModelInit(): SettingsViewModel = SettingsViewModel(repository)
