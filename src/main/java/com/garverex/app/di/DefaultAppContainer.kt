/*
 * Builds the app's dependency graph from an Android context: a Room database, a settings store,
 * exporters, an update-check source and a strings provider feed a single repository and the use
 * cases. The database and repository are created lazily, on the first read of repository. The
 * settings store, exporters and use cases are created when the container is. One SettingsDataStore
 * instance is shared by the platform-sync source and the repository, and one strings provider by
 * three use cases. Properties are initialised in declaration order, so anything a later property
 * passes on must be declared above it.
 */
package com.garverex.app.di

import android.content.Context

import androidx.room.Room

import com.garverex.app.BuildConfig
import com.garverex.app.data.export.CsvExporter
import com.garverex.app.data.export.JsonExporter
import com.garverex.app.data.health.AndroidHealthConnectDataSource
import com.garverex.app.data.health.StubFitbitDataSource
import com.garverex.app.data.local.GarveRexDatabase
import com.garverex.app.data.localisation.PatchedStringsProvider
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.data.platform.DefaultCrsPlatformSyncDataSource
import com.garverex.app.data.preferences.SettingsDataStore
import com.garverex.app.data.repository.GarveRexRepository
import com.garverex.app.data.repository.GarveRexRepositoryImpl
import com.garverex.app.data.sensors.AndroidLightSensorDataSource
import com.garverex.app.data.sensors.AndroidMotionSensorDataSource
import com.garverex.app.data.sensors.FakeExternalSensorBridgeDataSource
import com.garverex.app.data.update.WebsiteAppUpdateDataSource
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

class DefaultAppContainer(context: Context) : AppContainer {
    /**
     * Only the application context is kept, so the container does not hold on to a short-lived
     * Activity or Service context that a caller might pass in.
     */
    private val applicationContext = context.applicationContext

    /**
     * The database is opened only when repository is first read. If the schema version changes and
     * no migration is given, fallbackToDestructiveMigration makes Room drop and recreate the
     * tables, and all stored rows are lost. Renaming "garverex.db" would start from a new, empty
     * file.
     */
    private val database by lazy {
        Room.databaseBuilder(
            applicationContext,
            GarveRexDatabase::class.java,
            "garverex.db"
        ).fallbackToDestructiveMigration().build()
    }

    /**
     * This same instance goes to crsPlatformSyncDataSource below and to the repository, so both
     * read and write one settings store.
     */
    private val settingsDataStore = SettingsDataStore(applicationContext)
    private val csvExporter = CsvExporter()
    private val jsonExporter = JsonExporter()
    private val crsPlatformSyncDataSource = DefaultCrsPlatformSyncDataSource(settingsDataStore)
    // A try or test points the check at a stand-in site through this system property.
    private val appUpdateDataSource = WebsiteAppUpdateDataSource(
        pageUrl = System.getProperty("garverex.updatePageUrl") ?: BuildConfig.APP_UPDATE_PAGE_URL
    )

    /**
     * This must stay declared above the use cases that take it. If it were moved below them, their
     * constructors would run before this field is set and would receive null.
     */
    override val stringsProvider: StringsProvider = PatchedStringsProvider()

    /**
     * All data sources are constructed inside this block, so each one is created once, on the
     * first read, with the application context.
     */
    override val repository: GarveRexRepository by lazy {
        GarveRexRepositoryImpl(
            dailyInputsDao = database.dailyInputsDao(),
            trendDao = database.trendDao(),
            moodDao = database.moodDao(),
            sourceLogDao = database.sourceLogDao(),
            dailySummaryDao = database.dailySummaryDao(),
            settingsDataStore = settingsDataStore,
            lightSensorDataSource = AndroidLightSensorDataSource(applicationContext),
            motionSensorDataSource = AndroidMotionSensorDataSource(applicationContext),
            healthConnectDataSource = AndroidHealthConnectDataSource(applicationContext),
            fitbitDataSource = StubFitbitDataSource(),
            externalSensorBridgeDataSource = FakeExternalSensorBridgeDataSource(),
            crsPlatformSyncDataSource = crsPlatformSyncDataSource,
            appUpdateDataSource = appUpdateDataSource
        )
    }

    /**
     * The use cases are built eagerly when the container is made. Each one lives as long as the
     * container and is shared by every caller.
     */
    override val calculateAlarmScheduleUseCase = CalculateAlarmScheduleUseCase()
    override val calculateBioTimeUseCase = CalculateBioTimeUseCase()
    override val calculateCrsUseCase = CalculateCrsUseCase()
    override val detectCircadianPhaseUseCase = DetectCircadianPhaseUseCase()
    override val predictSleepWindowUseCase = PredictSleepWindowUseCase()
    override val estimateChronotypeUseCase = EstimateChronotypeUseCase()
    override val estimateMindStateUseCase = EstimateMindStateUseCase()
    override val estimateMoodUseCase = EstimateMoodUseCase()
    override val estimateSleepPressureUseCase = EstimateSleepPressureUseCase()
    override val computeDataQualityUseCase = ComputeDataQualityUseCase()
    override val buildInsightsUseCase = BuildInsightsUseCase()
    override val buildWellbeingSummaryUseCase = BuildWellbeingSummaryUseCase(stringsProvider)
    override val buildClinicianSupportSummaryUseCase = BuildClinicianSupportSummaryUseCase(stringsProvider)
    /**
     * Each export use case wraps the exporter created above, and neither exporter is passed
     * anywhere else in this container.
     */
    override val exportCsvUseCase = ExportCsvUseCase(csvExporter)
    override val exportJsonUseCase = ExportJsonUseCase(jsonExporter)
    override val localiseTextUseCase = LocaliseTextUseCase(stringsProvider)
    override val suggestCurrentActivityGuidanceUseCase = SuggestCurrentActivityGuidanceUseCase()
    override val suggestMentalExerciseGuidanceUseCase = SuggestMentalExerciseGuidanceUseCase()
    override val suggestBedtimeUseCase = SuggestBedtimeUseCase()
    override val suggestHealthCheckInUseCase = SuggestHealthCheckInUseCase()
    override val updateAdaptiveCrsWeightsUseCase = UpdateAdaptiveCrsWeightsUseCase()
}
