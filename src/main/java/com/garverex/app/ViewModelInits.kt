package com.garverex.app

import com.garverex.app.di.AppContainer
import com.garverex.app.domain.usecase.BuildFeelingTimelineUseCase
import com.garverex.app.presentation.viewmodel.ExportViewModel
import com.garverex.app.presentation.viewmodel.GarveRexViewModel
import com.garverex.app.presentation.viewmodel.SettingsViewModel
import com.garverex.app.presentation.viewmodel.SourcesViewModel
import com.garverex.app.presentation.viewmodel.TrendsViewModel

// The view models OnCreateContent creates, each from the container's repository and use cases.

internal fun AppContainer.garveRexViewModelInit() = GarveRexViewModel(
    repository,
    stringsProvider,
    calculateBioTimeUseCase,
    calculateCrsUseCase,
    detectCircadianPhaseUseCase,
    predictSleepWindowUseCase,
    estimateChronotypeUseCase,
    estimateMindStateUseCase,
    estimateMoodUseCase,
    estimateSleepPressureUseCase,
    computeDataQualityUseCase,
    buildInsightsUseCase,
    suggestCurrentActivityGuidanceUseCase,
    suggestMentalExerciseGuidanceUseCase,
    suggestBedtimeUseCase,
    suggestHealthCheckInUseCase,
    updateAdaptiveCrsWeightsUseCase,
)

internal fun AppContainer.trendsViewModelInit() = TrendsViewModel(repository, BuildFeelingTimelineUseCase())

internal fun AppContainer.sourcesViewModelInit() = SourcesViewModel(repository)

internal fun AppContainer.exportViewModelInit() = ExportViewModel(
    repository,
    exportCsvUseCase,
    exportJsonUseCase,
    buildWellbeingSummaryUseCase,
    buildClinicianSupportSummaryUseCase,
    computeDataQualityUseCase,
)

internal fun AppContainer.settingsViewModelInit() = SettingsViewModel(repository)
