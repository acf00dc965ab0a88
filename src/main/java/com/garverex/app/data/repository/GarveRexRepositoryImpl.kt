package com.garverex.app.data.repository

import android.net.Uri
import com.garverex.app.data.health.FitbitDataSource
import com.garverex.app.data.health.HealthConnectDataSource
import com.garverex.app.data.local.dao.DailyInputsDao
import com.garverex.app.data.local.dao.DailySummaryDao
import com.garverex.app.data.local.dao.MoodDao
import com.garverex.app.data.local.dao.SourceLogDao
import com.garverex.app.data.local.dao.TrendDao
import com.garverex.app.data.mapper.toDomain
import com.garverex.app.data.mapper.toEntity
import com.garverex.app.data.platform.CrsPlatformSyncDataSource
import com.garverex.app.data.preferences.SettingsDataStore
import com.garverex.app.data.sensors.ExternalSensorBridgeDataSource
import com.garverex.app.data.sensors.LightSensorDataSource
import com.garverex.app.data.sensors.MotionSensorDataSource
import com.garverex.app.data.update.AppUpdateDataSource
import com.garverex.app.domain.model.AdaptiveCrsWeights
import com.garverex.app.domain.model.AlarmBioTimeUpdatePolicy
import com.garverex.app.domain.model.AlarmMode
import com.garverex.app.domain.model.AppSettings
import com.garverex.app.domain.model.AppUpdateCheckResult
import com.garverex.app.domain.model.BedtimeReminderTone
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.ChronotypeMode
import com.garverex.app.domain.model.CrsPlatformSyncState
import com.garverex.app.domain.model.CrsSyncDirection
import com.garverex.app.domain.model.CrsSyncPreference
import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.HealthConnectSetupState
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.LockScreenBioTimePrivacy
import com.garverex.app.domain.model.MotionSensorState
import com.garverex.app.domain.model.NormalisedRhythmInput
import com.garverex.app.domain.model.ThemeMode
import com.garverex.app.domain.model.TrendBundle
import com.garverex.app.domain.model.TrendPoint
import com.garverex.app.util.DateUtils
import com.garverex.app.util.TimeUtils
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Room tables for stored data, SettingsDataStore for settings, and the device and platform
 * sources, which are asked only for what their setting enables.
 */
class GarveRexRepositoryImpl(
    private val dailyInputsDao: DailyInputsDao,
    private val trendDao: TrendDao,
    private val moodDao: MoodDao,
    private val sourceLogDao: SourceLogDao,
    private val dailySummaryDao: DailySummaryDao,
    private val settingsDataStore: SettingsDataStore,
    private val lightSensorDataSource: LightSensorDataSource,
    private val motionSensorDataSource: MotionSensorDataSource,
    private val healthConnectDataSource: HealthConnectDataSource,
    private val fitbitDataSource: FitbitDataSource,
    private val externalSensorBridgeDataSource: ExternalSensorBridgeDataSource,
    private val crsPlatformSyncDataSource: CrsPlatformSyncDataSource,
    private val appUpdateDataSource: AppUpdateDataSource,
) : GarveRexRepository {

    override fun observeSettings(): Flow<AppSettings> = settingsDataStore.settingsFlow

    override fun observeAdaptiveCrsWeights(): Flow<AdaptiveCrsWeights> = settingsDataStore.adaptiveCrsWeightsFlow

    override fun observeSourceStatuses(): Flow<List<DataSourceStatus>> =
        sourceLogDao.observeAll().map { entities -> entities.map { it.toDomain() } }

    override fun observeLatestInputs(): Flow<DailyInputs?> =
        dailyInputsDao.observeLatest().map { it?.toDomain() }

    /**
     * Re-emits when settings, the latest manual inputs, the stored source statuses or the motion
     * sensor's state change, so each refreshSourceStatuses also recomputes it; the light sensor
     * offers no flow, so its newest samples are read again at its 15 s sample interval (an
     * unchanged result is not emitted again). Manual bed and wake times give the sleep
     * midpoint and duration; the light and motion sensors give their scores; every field still
     * empty is taken from Health Connect, then Fitbit, then the external bridge.
     */
    override fun observeNormalisedRhythmInput(): Flow<NormalisedRhythmInput?> = combine(
        settingsDataStore.settingsFlow,
        dailyInputsDao.observeLatest(),
        sourceLogDao.observeAll(),
        motionSensorDataSource.observeState(),
        flow { while (true) { emit(Unit); delay(15_000L) } },
    ) { settings, latestInputs, _, _, _ ->
        val inputs = latestInputs?.toDomain()
        val light = lightSensorDataSource.getLightExposureMetrics(settings.lightSensorEnabled, inputs?.wakeTime)
        val motion = motionSensorDataSource.getActivityMetrics(settings.motionSensorEnabled)
        val deviceInputs = listOfNotNull(
            healthConnectDataSource.getNormalisedInput(settings.healthConnectEnabled),
            fitbitDataSource.getNormalisedInput(settings.fitbitEnabled),
            externalSensorBridgeDataSource.getNormalisedInput(settings.externalBridgeEnabled),
        )
        fun device(field: (NormalisedRhythmInput) -> Double?): Double? = deviceInputs.firstNotNullOfOrNull(field)

        NormalisedRhythmInput(
            sleepMidpoint = TimeUtils.midpoint(inputs?.bedtime, inputs?.wakeTime)
                ?: deviceInputs.firstNotNullOfOrNull { it.sleepMidpoint },
            sleepDurationHours = TimeUtils.sleepDurationHours(inputs?.bedtime, inputs?.wakeTime)
                ?: device { it.sleepDurationHours },
            sleepRegularityScore = device { it.sleepRegularityScore },
            lightExposureScore = light?.totalScore ?: device { it.lightExposureScore },
            morningLightExposureScore = light?.morningScore ?: device { it.morningLightExposureScore },
            eveningLightExposureScore = light?.eveningScore ?: device { it.eveningLightExposureScore },
            lightExposureConfidenceScore = light?.confidenceScore ?: device { it.lightExposureConfidenceScore },
            activityTimingScore = motion?.activityTimingScore ?: device { it.activityTimingScore },
            stepsCount = motion?.stepsCount ?: device { it.stepsCount },
            activityMinutes = motion?.activityMinutes ?: device { it.activityMinutes },
            hrvScore = device { it.hrvScore },
            dayHrvScore = device { it.dayHrvScore },
            nightHrvScore = device { it.nightHrvScore },
            restingHeartRateScore = device { it.restingHeartRateScore },
        )
    }.distinctUntilChanged()

    override fun observeMotionSensorState(): Flow<MotionSensorState> = motionSensorDataSource.observeState()

    override fun observeHealthConnectSetupState(): Flow<HealthConnectSetupState> =
        healthConnectDataSource.observeSetupState()

    override fun observeCrsPlatformSyncState(): Flow<CrsPlatformSyncState> = crsPlatformSyncDataSource.observeSyncState()

    override fun observeRecentDailySummarySnapshots(limit: Int): Flow<List<DailySummarySnapshot>> =
        dailySummaryDao.observeRecent(limit).map { entities -> entities.map { it.toDomain() } }

    override suspend fun saveDailySummarySnapshot(snapshot: DailySummarySnapshot) {
        dailySummaryDao.upsert(snapshot.toEntity())
    }

    /** Both ends are inclusive. */
    override suspend fun getDailySummarySnapshots(startDate: LocalDate, endDate: LocalDate): List<DailySummarySnapshot> =
        dailySummaryDao.getBetween(DateUtils.formatIso(startDate), DateUtils.formatIso(endDate)).map { it.toDomain() }

    /**
     * Every series comes from the stored daily summary snapshots of the last `days` days, today
     * included, oldest first; a day without a value is left out of that series.
     */
    override suspend fun getTrendBundle(days: Int): TrendBundle {
        val today = LocalDate.now()
        val snapshots = getDailySummarySnapshots(today.minusDays(days.coerceAtLeast(1) - 1L), today)
        fun series(value: (DailySummarySnapshot) -> Number?): List<TrendPoint> =
            snapshots.mapNotNull { snapshot ->
                value(snapshot)?.let {
                    TrendPoint(
                        epochMillis = TimeUtils.toEpochMillis(snapshot.date),
                        value = it.toFloat(),
                        label = DateUtils.formatDisplay(snapshot.date),
                    )
                }
            }
        return TrendBundle(
            dailySnapshots = snapshots,
            bioTimeOffsetTrend = series { it.bioTimeOffsetMinutes },
            crsTrend = series { it.crsScore },
            // Hours after midnight, e.g. 03:30 is 3.5.
            sleepMidpointTrend = series { snapshot -> snapshot.sleepMidpointMinutes?.let { it / 60.0 } },
            sleepDurationTrend = series { it.sleepDurationHours },
            lightExposureTrend = series { it.lightExposureScore },
            activityTimingTrend = series { it.activityTimingScore },
            moodValenceTrend = series { it.moodValence },
            moodEnergyTrend = series { it.moodEnergy },
            moodStabilityTrend = series { it.moodStability },
        )
    }

    override suspend fun saveDailyInputs(inputs: DailyInputs) {
        dailyInputsDao.upsert(inputs.toEntity())
    }

    /**
     * Refreshes Health Connect and the CRS platform state, stores every source's status for its
     * current setting, then applies the retention setting.
     */
    override suspend fun refreshSourceStatuses() {
        val settings = settingsDataStore.settingsFlow.first()
        healthConnectDataSource.refresh(settings.healthConnectEnabled)
        // Read again: a setting changed while Health Connect answered must not be undone here.
        crsPlatformSyncDataSource.refresh(settingsDataStore.settingsFlow.first())
        val statuses = listOf(
            lightSensorDataSource.getStatus(settings.lightSensorEnabled),
            motionSensorDataSource.getStatus(settings.motionSensorEnabled),
            healthConnectDataSource.getStatus(settings.healthConnectEnabled),
            fitbitDataSource.getStatus(settings.fitbitEnabled),
            externalSensorBridgeDataSource.getStatus(settings.externalBridgeEnabled),
            crsPlatformSyncDataSource.getStatus(settings.platformSyncEnabled),
        )
        sourceLogDao.upsertAll(statuses.map { it.toEntity() })
        applyRetention(settings.retentionDays)
    }

    /** Clears every stored table; settings and the platform connection stay. */
    override suspend fun resetLocalData() {
        dailyInputsDao.clearAll()
        dailySummaryDao.clearAll()
        trendDao.clearAll()
        moodDao.clearAll()
        sourceLogDao.clearAll()
    }

    /** Health Connect is switched off in GarveRex before its permissions are revoked. */
    override suspend fun disconnectHealthConnect(): Result<Unit> {
        updateSourceEnabled(DataSourceType.HEALTH_CONNECT, false)
        return healthConnectDataSource.disconnect()
    }

    override suspend fun checkForAppUpdate(currentVersionCode: Int, currentVersionName: String): Result<AppUpdateCheckResult> =
        appUpdateDataSource.checkForUpdate(currentVersionCode, currentVersionName)

    override suspend fun prepareCrsPlatformConnection(): Result<String> =
        crsPlatformSyncDataSource.prepareConnection(settingsDataStore.settingsFlow.first())

    override suspend fun completeCrsPlatformAuthorization(callbackUri: String): Result<CrsPlatformSyncState> =
        crsPlatformSyncDataSource.completeAuthorization(Uri.parse(callbackUri), settingsDataStore.settingsFlow.first())

    override suspend fun syncCrsPlatformNow(): Result<CrsPlatformSyncState> =
        crsPlatformSyncDataSource.syncNow(
            settings = settingsDataStore.settingsFlow.first(),
            latestSnapshot = dailySummaryDao.getLatest()?.toDomain(),
            normalisedInput = observeNormalisedRhythmInput().first(),
        )

    override suspend fun disconnectCrsPlatform(): Result<Unit> = crsPlatformSyncDataSource.disconnect()

    override suspend fun updateThemeMode(themeMode: ThemeMode) {
        settingsDataStore.setThemeMode(themeMode)
    }

    override suspend fun updateUse24Hour(use24Hour: Boolean) {
        settingsDataStore.setUse24Hour(use24Hour)
    }

    override suspend fun updateLanguage(language: LocalisationLanguage) {
        settingsDataStore.setLanguage(language)
    }

    override suspend fun updateLockScreenBioTimeEnabled(enabled: Boolean) {
        settingsDataStore.setLockScreenBioTimeEnabled(enabled)
    }

    override suspend fun updateLockScreenBioTimePrivacy(privacy: LockScreenBioTimePrivacy) {
        settingsDataStore.setLockScreenBioTimePrivacy(privacy)
    }

    override suspend fun updateBedtimeReminderEnabled(enabled: Boolean) {
        settingsDataStore.setBedtimeReminderEnabled(enabled)
    }

    override suspend fun updateBedtimeReminderTone(tone: BedtimeReminderTone) {
        settingsDataStore.setBedtimeReminderTone(tone)
    }

    override suspend fun updateBedtimeReminderLeadMinutes(minutes: Int) {
        settingsDataStore.setBedtimeReminderLeadMinutes(minutes)
    }

    override suspend fun updateBedtimeReminderSuggestedTime(time: String) {
        settingsDataStore.setBedtimeReminderSuggestedTime(time)
    }

    override suspend fun updateBedtimeReminderRepeatDays(days: Set<DayOfWeek>) {
        settingsDataStore.setBedtimeReminderRepeatDays(days)
    }

    override suspend fun updateBedtimeReminderScheduledEpoch(epochMillis: Long?) {
        settingsDataStore.setBedtimeReminderScheduledEpoch(epochMillis)
    }

    override suspend fun updateChronotypeMode(mode: ChronotypeMode) {
        settingsDataStore.setChronotypeMode(mode)
    }

    override suspend fun updateManualChronotype(chronotype: Chronotype?) {
        settingsDataStore.setManualChronotype(chronotype)
    }

    override suspend fun updateAdaptiveCrsWeights(weights: AdaptiveCrsWeights) {
        settingsDataStore.setAdaptiveCrsWeights(weights)
    }

    /** The new retention applies to the stored rows at once. */
    override suspend fun updateRetentionDays(days: Int) {
        settingsDataStore.setRetentionDays(days)
        applyRetention(settingsDataStore.settingsFlow.first().retentionDays)
    }

    override suspend fun updatePrivacyMode(enabled: Boolean) {
        settingsDataStore.setPrivacyMode(enabled)
    }

    override suspend fun updateDeveloperDebug(enabled: Boolean) {
        settingsDataStore.setDeveloperDebug(enabled)
    }

    override suspend fun updateAppUpdateAutoCheckEnabled(enabled: Boolean) {
        settingsDataStore.setAppUpdateAutoCheckEnabled(enabled)
    }

    override suspend fun updatePlatformBaseUrl(baseUrl: String) {
        settingsDataStore.setPlatformBaseUrl(baseUrl)
    }

    override suspend fun updatePlatformClientId(clientId: String) {
        settingsDataStore.setPlatformClientId(clientId)
    }

    override suspend fun updatePlatformClientSecret(clientSecret: String) {
        settingsDataStore.setPlatformClientSecret(clientSecret)
    }

    override suspend fun updatePlatformRedirectUri(redirectUri: String) {
        settingsDataStore.setPlatformRedirectUri(redirectUri)
    }

    override suspend fun updatePlatformSyncPreference(preference: CrsSyncPreference) {
        settingsDataStore.setPlatformSyncPreference(preference)
    }

    override suspend fun updatePlatformSyncDirection(direction: CrsSyncDirection) {
        settingsDataStore.setPlatformSyncDirection(direction)
    }

    override suspend fun updateAlarmEnabled(enabled: Boolean) {
        settingsDataStore.setAlarmEnabled(enabled)
    }

    override suspend fun updateAlarmTargetTime(targetTime: String) {
        settingsDataStore.setAlarmTargetTime(targetTime)
    }

    override suspend fun updateAlarmMode(mode: AlarmMode) {
        settingsDataStore.setAlarmMode(mode)
    }

    override suspend fun updateAlarmWindowMinutes(minutes: Int) {
        settingsDataStore.setAlarmWindowMinutes(minutes)
    }

    override suspend fun updateAlarmSnoozeMinutes(minutes: Int) {
        settingsDataStore.setAlarmSnoozeMinutes(minutes)
    }

    override suspend fun updateAlarmOverrideSilentModeEnabled(enabled: Boolean) {
        settingsDataStore.setAlarmOverrideSilentModeEnabled(enabled)
    }

    override suspend fun updateAlarmVibrationEnabled(enabled: Boolean) {
        settingsDataStore.setAlarmVibrationEnabled(enabled)
    }

    override suspend fun updateAlarmRepeatDays(days: Set<DayOfWeek>) {
        settingsDataStore.setAlarmRepeatDays(days)
    }

    override suspend fun updateAlarmScheduledEpoch(epochMillis: Long?) {
        settingsDataStore.setAlarmScheduledEpoch(epochMillis)
    }

    override suspend fun updateAlarmBioTimeUpdatePolicy(policy: AlarmBioTimeUpdatePolicy) {
        settingsDataStore.setAlarmBioTimeUpdatePolicy(policy)
    }

    override suspend fun updateAlarmLastBioTimeOffsetMinutes(minutes: Int) {
        settingsDataStore.setAlarmLastBioTimeOffsetMinutes(minutes)
    }

    override suspend fun updateAlarmSound(uri: String?, label: String?) {
        settingsDataStore.setAlarmSound(uri, label)
    }

    override suspend fun updateRhythmGuidanceRemindersEnabled(enabled: Boolean) {
        settingsDataStore.setRhythmGuidanceRemindersEnabled(enabled)
    }

    override suspend fun updateRhythmGuidanceLeadMinutes(minutes: Int) {
        settingsDataStore.setRhythmGuidanceLeadMinutes(minutes)
    }

    override suspend fun updateRhythmGuidanceFocusSchedule(epochMillis: Long?, targetTime: String?) {
        settingsDataStore.setRhythmGuidanceFocusSchedule(epochMillis, targetTime)
    }

    override suspend fun updateRhythmGuidanceRestSchedule(epochMillis: Long?, targetTime: String?) {
        settingsDataStore.setRhythmGuidanceRestSchedule(epochMillis, targetTime)
    }

    /** The stored source statuses follow the new setting at once. */
    override suspend fun updateSourceEnabled(type: DataSourceType, enabled: Boolean) {
        settingsDataStore.setSourceEnabled(type, enabled)
        refreshSourceStatuses()
    }

    /**
     * Keeps the daily inputs and summary snapshots of the last retentionDays days (dated on or
     * after today minus retentionDays) and drops older rows.
     */
    private suspend fun applyRetention(retentionDays: Int) {
        val cutoff = DateUtils.formatIso(LocalDate.now().minusDays(retentionDays.toLong()))
        dailySummaryDao.deleteBefore(cutoff)
        dailyInputsDao.deleteBefore(cutoff)
    }
}
