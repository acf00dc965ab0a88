/*
 * Defines one object from which the app's other layers read their shared dependencies: a single
 * repository, a strings provider and a fixed set of use cases, each exposed as a read-only
 * property. Callers depend on this interface rather than on how each object is built, so another
 * implementation can supply different instances. In this code DefaultAppContainer is the
 * implementation, and it gives the same strings provider to the summary and localisation use
 * cases.
 */
package com.garverex.app.di

import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.data.repository.GarveRexRepository
import com.garverex.app.domain.usecase.BuildClinicianSupportSummaryUseCase
import com.garverex.app.domain.usecase.BuildInsightsUseCase
import com.garverex.app.domain.usecase.BuildWellbeingSummaryUseCase
import com.garverex.app.domain.usecase.CalculateAlarmScheduleUseCase
import com.garverex.app.domain.usecase.CalculateBioTimeUseCase
import com.garverex.app.domain.usecase.CalculateCrsUseCase
import com.garverex.app.domain.usecase.ComputeDataQualityUseCase
import com.garverex.app.domain.usecase.DetectCircadianPhaseUseCase
import com.garverex.app.domain.usecase.EstimateChronotypeUseCase
import com.garverex.app.domain.usecase.EstimateMindStateUseCase
import com.garverex.app.domain.usecase.EstimateMoodUseCase
import com.garverex.app.domain.usecase.EstimateSleepPressureUseCase
import com.garverex.app.domain.usecase.ExportCsvUseCase
import com.garverex.app.domain.usecase.ExportJsonUseCase
import com.garverex.app.domain.usecase.LocaliseTextUseCase
import com.garverex.app.domain.usecase.PredictSleepWindowUseCase
import com.garverex.app.domain.usecase.SuggestBedtimeUseCase
import com.garverex.app.domain.usecase.SuggestCurrentActivityGuidanceUseCase
import com.garverex.app.domain.usecase.SuggestHealthCheckInUseCase
import com.garverex.app.domain.usecase.SuggestMentalExerciseGuidanceUseCase
import com.garverex.app.domain.usecase.UpdateAdaptiveCrsWeightsUseCase

/**
 * Every member is a val, so an implementation decides whether each object is created eagerly,
 * lazily or fresh on each read. DefaultAppContainer stores one instance per property, so repeated
 * reads return the same object.
 */
interface AppContainer {
    /**
     * DefaultAppContainer builds this lazily, so the first read of it is what opens the database
     * and creates the sensor and health data sources.
     */
    val repository: GarveRexRepository
    val calculateAlarmScheduleUseCase: CalculateAlarmScheduleUseCase
    val calculateBioTimeUseCase: CalculateBioTimeUseCase
    val calculateCrsUseCase: CalculateCrsUseCase
    val detectCircadianPhaseUseCase: DetectCircadianPhaseUseCase
    val predictSleepWindowUseCase: PredictSleepWindowUseCase
    val estimateChronotypeUseCase: EstimateChronotypeUseCase
    val estimateMindStateUseCase: EstimateMindStateUseCase
    val estimateMoodUseCase: EstimateMoodUseCase
    val estimateSleepPressureUseCase: EstimateSleepPressureUseCase
    val computeDataQualityUseCase: ComputeDataQualityUseCase
    val buildInsightsUseCase: BuildInsightsUseCase
    val buildWellbeingSummaryUseCase: BuildWellbeingSummaryUseCase
    val buildClinicianSupportSummaryUseCase: BuildClinicianSupportSummaryUseCase
    val exportCsvUseCase: ExportCsvUseCase
    val exportJsonUseCase: ExportJsonUseCase
    val stringsProvider: StringsProvider
    val localiseTextUseCase: LocaliseTextUseCase
    val suggestCurrentActivityGuidanceUseCase: SuggestCurrentActivityGuidanceUseCase
    val suggestMentalExerciseGuidanceUseCase: SuggestMentalExerciseGuidanceUseCase
    val suggestBedtimeUseCase: SuggestBedtimeUseCase
    val suggestHealthCheckInUseCase: SuggestHealthCheckInUseCase
    val updateAdaptiveCrsWeightsUseCase: UpdateAdaptiveCrsWeightsUseCase
}
