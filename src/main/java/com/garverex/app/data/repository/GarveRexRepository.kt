/*
 * Declares the data boundary the rest of the app works through. Observe methods return flows to
 * collect for settings, source statuses, inputs, motion and Health Connect state, and CRS sync
 * state, while suspend methods do one-off reads, writes and account or connection actions. Each
 * update method shares its name suffix with a SettingsDataStore setter, and no method here takes a
 * platform token, pending auth state or sync timestamp directly. Connection, update-check and
 * disconnect calls declare Result return types, so callers handle failure by inspecting the
 * returned Result.
 */
package com.garverex.app.data.repository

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
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

interface GarveRexRepository {
    fun observeSettings(): Flow<AppSettings>
    fun observeAdaptiveCrsWeights(): Flow<AdaptiveCrsWeights>
    fun observeSourceStatuses(): Flow<List<DataSourceStatus>>
    /**
     * Both this and observeNormalisedRhythmInput may emit null, so collectors need a branch for a
     * missing record.
     */
    fun observeLatestInputs(): Flow<DailyInputs?>
    fun observeNormalisedRhythmInput(): Flow<NormalisedRhythmInput?>
    fun observeMotionSensorState(): Flow<MotionSensorState>
    fun observeHealthConnectSetupState(): Flow<HealthConnectSetupState>
    fun observeCrsPlatformSyncState(): Flow<CrsPlatformSyncState>
    /**
     * The limit is fixed per call; a different limit needs a new call and a new flow.
     */
    fun observeRecentDailySummarySnapshots(limit: Int): Flow<List<DailySummarySnapshot>>

    suspend fun saveDailySummarySnapshot(snapshot: DailySummarySnapshot)

    /**
     * Returns a List for the given dates rather than a Flow, so later saves are not reflected in
     * it.
     */
    suspend fun getDailySummarySnapshots(startDate: LocalDate, endDate: LocalDate): List<DailySummarySnapshot>

    /**
     * Built on demand for the requested number of days rather than observed.
     */
    suspend fun getTrendBundle(days: Int): TrendBundle

    suspend fun saveDailyInputs(inputs: DailyInputs)

    suspend fun refreshSourceStatuses()

    suspend fun resetLocalData()

    suspend fun disconnectHealthConnect(): Result<Unit>

    /**
     * The current version code and name come from the caller.
     */
    suspend fun checkForAppUpdate(currentVersionCode: Int, currentVersionName: String): Result<AppUpdateCheckResult>

    suspend fun prepareCrsPlatformConnection(): Result<String>

    suspend fun completeCrsPlatformAuthorization(callbackUri: String): Result<CrsPlatformSyncState>

    suspend fun syncCrsPlatformNow(): Result<CrsPlatformSyncState>

    suspend fun disconnectCrsPlatform(): Result<Unit>

    suspend fun updateThemeMode(themeMode: ThemeMode)

    suspend fun updateUse24Hour(use24Hour: Boolean)

    suspend fun updateLanguage(language: LocalisationLanguage)

    suspend fun updateLockScreenBioTimeEnabled(enabled: Boolean)

    suspend fun updateLockScreenBioTimePrivacy(privacy: LockScreenBioTimePrivacy)

    suspend fun updateBedtimeReminderEnabled(enabled: Boolean)

    suspend fun updateBedtimeReminderTone(tone: BedtimeReminderTone)

    suspend fun updateBedtimeReminderLeadMinutes(minutes: Int)

    /**
     * Takes a non-null time, whereas SettingsDataStore.setBedtimeReminderSuggestedTime also
     * accepts null, so this method has no null argument for clearing the suggestion.
     */
    suspend fun updateBedtimeReminderSuggestedTime(time: String)

    suspend fun updateBedtimeReminderRepeatDays(days: Set<DayOfWeek>)

    /**
     * Nullable like the alarm and rhythm-guidance epoch setters, so null is a valid argument here.
     */
    suspend fun updateBedtimeReminderScheduledEpoch(epochMillis: Long?)

    suspend fun updateChronotypeMode(mode: ChronotypeMode)

    suspend fun updateManualChronotype(chronotype: Chronotype?)

    suspend fun updateAdaptiveCrsWeights(weights: AdaptiveCrsWeights)

    suspend fun updateRetentionDays(days: Int)

    suspend fun updatePrivacyMode(enabled: Boolean)

    suspend fun updateDeveloperDebug(enabled: Boolean)

    suspend fun updateAppUpdateAutoCheckEnabled(enabled: Boolean)

    suspend fun updatePlatformBaseUrl(baseUrl: String)

    suspend fun updatePlatformClientId(clientId: String)

    suspend fun updatePlatformClientSecret(clientSecret: String)

    suspend fun updatePlatformRedirectUri(redirectUri: String)

    suspend fun updatePlatformSyncPreference(preference: CrsSyncPreference)

    suspend fun updatePlatformSyncDirection(direction: CrsSyncDirection)

    suspend fun updateAlarmEnabled(enabled: Boolean)

    suspend fun updateAlarmTargetTime(targetTime: String)

    suspend fun updateAlarmMode(mode: AlarmMode)

    suspend fun updateAlarmWindowMinutes(minutes: Int)

    suspend fun updateAlarmSnoozeMinutes(minutes: Int)

    suspend fun updateAlarmOverrideSilentModeEnabled(enabled: Boolean)

    suspend fun updateAlarmVibrationEnabled(enabled: Boolean)

    suspend fun updateAlarmRepeatDays(days: Set<DayOfWeek>)

    suspend fun updateAlarmScheduledEpoch(epochMillis: Long?)

    suspend fun updateAlarmBioTimeUpdatePolicy(policy: AlarmBioTimeUpdatePolicy)

    suspend fun updateAlarmLastBioTimeOffsetMinutes(minutes: Int)

    /**
     * The uri and label travel together in one call, and each is nullable.
     */
    suspend fun updateAlarmSound(uri: String?, label: String?)

    suspend fun updateRhythmGuidanceRemindersEnabled(enabled: Boolean)

    suspend fun updateRhythmGuidanceLeadMinutes(minutes: Int)

    /**
     * The epoch and target time form one pair, matching the two values
     * SettingsDataStore.setRhythmGuidanceFocusSchedule takes.
     */
    suspend fun updateRhythmGuidanceFocusSchedule(epochMillis: Long?, targetTime: String?)

    suspend fun updateRhythmGuidanceRestSchedule(epochMillis: Long?, targetTime: String?)

    /**
     * Any DataSourceType is accepted, including MANUAL, for which
     * SettingsDataStore.setSourceEnabled stores nothing.
     */
    suspend fun updateSourceEnabled(type: DataSourceType, enabled: Boolean)
}
