package com.garverex.app.data.preferences

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit

import com.garverex.app.BuildConfig
import com.garverex.app.domain.model.AdaptiveCrsWeights
import com.garverex.app.domain.model.AlarmBioTimeUpdatePolicy
import com.garverex.app.domain.model.AlarmMode
import com.garverex.app.domain.model.AppSettings
import com.garverex.app.domain.model.BedtimeReminderTone
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.ChronotypeMode
import com.garverex.app.domain.model.CrsSyncDirection
import com.garverex.app.domain.model.CrsSyncPreference
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.LockScreenBioTimePrivacy
import com.garverex.app.domain.model.StoredCrsPlatformConnection
import com.garverex.app.domain.model.ThemeMode

import java.time.DayOfWeek
import java.time.LocalTime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsDataStore(
    context: Context,
) {
    private val dataStore: DataStore<Preferences> = context.applicationContext.garveRexSettingsDataStore

    val settingsFlow: Flow<AppSettings> = dataStore.data.map { preferences ->
        AppSettings(
            chronotypeMode = parseEnum(preferences[CHRONOTYPE_MODE]) ?: ChronotypeMode.AUTO,
            manualChronotype = parseEnum(preferences[MANUAL_CHRONOTYPE]) ?: Chronotype.INTERMEDIATE,
            alarmEnabled = preferences[ALARM_ENABLED] ?: true,
            alarmMode = parseEnum(preferences[ALARM_MODE]) ?: AlarmMode.BIO_TIME,
            alarmBioTimeUpdatePolicy = parseEnum(preferences[ALARM_BIO_TIME_UPDATE_POLICY]) ?: AlarmBioTimeUpdatePolicy.ON_NEW_REPORT,
            alarmTargetTime = preferences[ALARM_TARGET_TIME]?.let(::parseTime) ?: LocalTime.of(GarveRexDefaults.DEFAULT_ALARM_TARGET_HOUR, GarveRexDefaults.DEFAULT_ALARM_TARGET_MINUTE),
            alarmWindowMinutes = preferences[ALARM_WINDOW_MINUTES] ?: GarveRexDefaults.DEFAULT_ALARM_WINDOW_MINUTES,
            alarmRepeatDays = preferences[ALARM_REPEAT_DAYS]
                ?.split(',')
                ?.mapNotNull { raw -> parseDayOfWeek(raw) }
                ?.toSet()
                .orEmpty(),
            alarmSnoozeMinutes = preferences[ALARM_SNOOZE_MINUTES] ?: GarveRexDefaults.DEFAULT_SNOOZE_MINUTES,
            alarmVibrationEnabled = preferences[ALARM_VIBRATION_ENABLED] ?: true,
            alarmOverrideSilentModeEnabled = preferences[ALARM_OVERRIDE_SILENT_MODE_ENABLED] ?: true,
            alarmLastBioTimeOffsetMinutes = preferences[ALARM_LAST_BIO_TIME_OFFSET_MINUTES],
            alarmScheduledEpochMillis = preferences[ALARM_SCHEDULED_EPOCH],
            alarmSoundUri = preferences[ALARM_SOUND_URI],
            alarmSoundLabel = preferences[ALARM_SOUND_LABEL],
            bedtimeReminderEnabled = preferences[BEDTIME_REMINDER_ENABLED] ?: true,
            bedtimeReminderLeadMinutes = preferences[BEDTIME_REMINDER_LEAD_MINUTES] ?: GarveRexDefaults.DEFAULT_BEDTIME_REMINDER_LEAD_MINUTES,
            bedtimeReminderRepeatDays = preferences[BEDTIME_REMINDER_REPEAT_DAYS]
                ?.split(',')
                ?.mapNotNull { raw -> parseDayOfWeek(raw) }
                ?.toSet()
                .orEmpty(),
            bedtimeReminderTone = parseEnum(preferences[BEDTIME_REMINDER_TONE]) ?: BedtimeReminderTone.GENTLE,
            bedtimeReminderScheduledEpochMillis = preferences[BEDTIME_REMINDER_SCHEDULED_EPOCH],
            bedtimeReminderSuggestedTime = preferences[BEDTIME_REMINDER_SUGGESTED_TIME],
            rhythmGuidanceRemindersEnabled = preferences[RHYTHM_GUIDANCE_REMINDERS_ENABLED] ?: true,
            rhythmGuidanceLeadMinutes = preferences[RHYTHM_GUIDANCE_LEAD_MINUTES] ?: GarveRexDefaults.DEFAULT_RHYTHM_GUIDANCE_LEAD_MINUTES,
            rhythmGuidanceFocusScheduledEpochMillis = preferences[RHYTHM_GUIDANCE_FOCUS_SCHEDULED_EPOCH],
            rhythmGuidanceRestScheduledEpochMillis = preferences[RHYTHM_GUIDANCE_REST_SCHEDULED_EPOCH],
            rhythmGuidanceFocusTargetTime = preferences[RHYTHM_GUIDANCE_FOCUS_TARGET_TIME],
            rhythmGuidanceRestTargetTime = preferences[RHYTHM_GUIDANCE_REST_TARGET_TIME],
            healthConnectEnabled = preferences[HEALTH_CONNECT_ENABLED] ?: true,
            fitbitEnabled = preferences[FITBIT_ENABLED] ?: false,
            lightSensorEnabled = preferences[LIGHT_SENSOR_ENABLED] ?: true,
            motionSensorEnabled = preferences[MOTION_SENSOR_ENABLED] ?: true,
            lockScreenBioTimeEnabled = preferences[LOCK_SCREEN_BIO_TIME_ENABLED] ?: false,
            lockScreenBioTimePrivacy = parseEnum(preferences[LOCK_SCREEN_BIO_TIME_PRIVACY]) ?: LockScreenBioTimePrivacy.GENERIC_LABEL_ONLY,
            privacyModeEnabled = preferences[PRIVACY_MODE_ENABLED] ?: false,
            language = parseEnum(preferences[LANGUAGE]) ?: LocalisationLanguage.ENGLISH,
            themeMode = parseEnum(preferences[THEME_MODE]) ?: ThemeMode.SYSTEM,
            use24HourTime = preferences[USE_24_HOUR] ?: true,
            dataRetentionDays = preferences[RETENTION_DAYS] ?: GarveRexDefaults.DEFAULT_RETENTION_DAYS,
            appUpdateAutoCheckEnabled = preferences[APP_UPDATE_AUTO_CHECK_ENABLED]
                ?: GarveRexDefaults.DEFAULT_APP_UPDATE_AUTO_CHECK_ENABLED,
            developerDebugEnabled = preferences[DEVELOPER_DEBUG] ?: false,
            externalBridgeEnabled = preferences[EXTERNAL_BRIDGE_ENABLED] ?: false,
            platformSyncEnabled = preferences[PLATFORM_SYNC_ENABLED] ?: false,
            platformBaseUrl = preferences[PLATFORM_BASE_URL] ?: BuildConfig.DEFAULT_CRS_PLATFORM_BASE_URL,
            platformClientId = preferences[PLATFORM_CLIENT_ID] ?: BuildConfig.DEFAULT_CRS_PLATFORM_CLIENT_ID,
            platformClientSecret = preferences[PLATFORM_CLIENT_SECRET] ?: BuildConfig.DEFAULT_CRS_PLATFORM_CLIENT_SECRET,
            platformRedirectUri = preferences[PLATFORM_REDIRECT_URI] ?: BuildConfig.DEFAULT_CRS_REDIRECT_URI,
            platformSyncDirection = parseEnum(preferences[PLATFORM_SYNC_DIRECTION]) ?: CrsSyncDirection.BIDIRECTIONAL,
            platformSyncPreference = parseEnum(preferences[PLATFORM_SYNC_PREFERENCE]) ?: CrsSyncPreference.LOCAL_OS,
        )
    }

    val platformConnectionFlow: Flow<StoredCrsPlatformConnection> = dataStore.data.map { preferences ->
        StoredCrsPlatformConnection(
            baseUrl = preferences[PLATFORM_BASE_URL] ?: BuildConfig.DEFAULT_CRS_PLATFORM_BASE_URL,
            clientId = preferences[PLATFORM_CLIENT_ID] ?: BuildConfig.DEFAULT_CRS_PLATFORM_CLIENT_ID,
            clientSecret = preferences[PLATFORM_CLIENT_SECRET] ?: BuildConfig.DEFAULT_CRS_PLATFORM_CLIENT_SECRET,
            accessToken = preferences[PLATFORM_ACCESS_TOKEN],
            accessTokenExpiresAtEpochMillis = preferences[PLATFORM_TOKEN_EXPIRES_AT],
            accessTokenScope = preferences[PLATFORM_TOKEN_SCOPE],
            pendingAuthState = preferences[PLATFORM_PENDING_AUTH_STATE],
            redirectUri = preferences[PLATFORM_REDIRECT_URI] ?: BuildConfig.DEFAULT_CRS_REDIRECT_URI,
            syncDirection = parseEnum(preferences[PLATFORM_SYNC_DIRECTION]) ?: CrsSyncDirection.BIDIRECTIONAL,
            syncPreference = parseEnum(preferences[PLATFORM_SYNC_PREFERENCE]) ?: CrsSyncPreference.LOCAL_OS,
            lastSuccessfulSyncEpochMillis = preferences[PLATFORM_LAST_SYNC],
            lastSuccessfulPullEpochMillis = preferences[PLATFORM_LAST_PULL],
            lastSuccessfulPushEpochMillis = preferences[PLATFORM_LAST_PUSH],
            lastSyncError = preferences[PLATFORM_LAST_ERROR],
            lastPulledBioTime = preferences[PLATFORM_LAST_BIOTIME]?.let(LocalTime::parse),
            lastPulledAnchorBioTime = preferences[PLATFORM_LAST_ANCHOR_BIOTIME]?.let(LocalTime::parse),
            lastPulledAnchorUpdatedAtEpochMillis = preferences[PLATFORM_LAST_ANCHOR_UPDATED_AT],
            lastPulledFreshness = preferences[PLATFORM_LAST_FRESHNESS],
        )
    }

    val adaptiveCrsWeightsFlow: Flow<AdaptiveCrsWeights> = dataStore.data.map { preferences ->
        AdaptiveCrsWeights(
            sleepWeight = preferences[ADAPTIVE_CRS_SLEEP_WEIGHT] ?: GarveRexDefaults.DEFAULT_SLEEP_WEIGHT,
            activityWeight = preferences[ADAPTIVE_CRS_ACTIVITY_WEIGHT] ?: GarveRexDefaults.DEFAULT_ACTIVITY_WEIGHT,
            hrvWeight = preferences[ADAPTIVE_CRS_HRV_WEIGHT] ?: GarveRexDefaults.DEFAULT_HRV_WEIGHT,
            lightWeight = preferences[ADAPTIVE_CRS_LIGHT_WEIGHT] ?: GarveRexDefaults.DEFAULT_LIGHT_WEIGHT,
            sampleCount = preferences[ADAPTIVE_CRS_SAMPLE_COUNT] ?: 0,
            lastUpdatedEpochDay = preferences[ADAPTIVE_CRS_LAST_UPDATED_EPOCH_DAY],
        )
    }

    suspend fun setChronotypeMode(mode: ChronotypeMode) {
        dataStore.edit { it[CHRONOTYPE_MODE] = mode.name }
    }

    suspend fun setManualChronotype(chronotype: Chronotype) {
        dataStore.edit { it[MANUAL_CHRONOTYPE] = chronotype.name }
    }

    suspend fun setLanguage(language: LocalisationLanguage) {
        dataStore.edit { it[LANGUAGE] = language.name }
    }

    suspend fun setThemeMode(themeMode: ThemeMode) {
        dataStore.edit { it[THEME_MODE] = themeMode.name }
    }

    suspend fun setUse24Hour(use24Hour: Boolean) {
        dataStore.edit { it[USE_24_HOUR] = use24Hour }
    }

    suspend fun setPrivacyMode(enabled: Boolean) {
        dataStore.edit { it[PRIVACY_MODE_ENABLED] = enabled }
    }

    suspend fun setRetentionDays(days: Int) {
        dataStore.edit { it[RETENTION_DAYS] = days }
    }

    suspend fun setAppUpdateAutoCheckEnabled(enabled: Boolean) {
        dataStore.edit { it[APP_UPDATE_AUTO_CHECK_ENABLED] = enabled }
    }

    suspend fun setDeveloperDebug(enabled: Boolean) {
        dataStore.edit { it[DEVELOPER_DEBUG] = enabled }
    }

    suspend fun setLockScreenBioTimeEnabled(enabled: Boolean) {
        dataStore.edit { it[LOCK_SCREEN_BIO_TIME_ENABLED] = enabled }
    }

    suspend fun setLockScreenBioTimePrivacy(privacy: LockScreenBioTimePrivacy) {
        dataStore.edit { it[LOCK_SCREEN_BIO_TIME_PRIVACY] = privacy.name }
    }

    suspend fun setAlarmEnabled(enabled: Boolean) {
        dataStore.edit { it[ALARM_ENABLED] = enabled }
    }

    suspend fun setAlarmMode(mode: AlarmMode) {
        dataStore.edit { it[ALARM_MODE] = mode.name }
    }

    suspend fun setAlarmBioTimeUpdatePolicy(policy: AlarmBioTimeUpdatePolicy) {
        dataStore.edit { it[ALARM_BIO_TIME_UPDATE_POLICY] = policy.name }
    }

    suspend fun setAlarmTargetTime(time: String) {
        dataStore.edit { it[ALARM_TARGET_TIME] = time }
    }

    suspend fun setAlarmWindowMinutes(minutes: Int) {
        dataStore.edit { it[ALARM_WINDOW_MINUTES] = minutes }
    }

    suspend fun setAlarmRepeatDays(days: Set<DayOfWeek>) {
        dataStore.edit { preferences ->
            preferences.setStringOrRemove(
                ALARM_REPEAT_DAYS,
                days.sortedWith(compareBy { it.value }).joinToString(",") { it.name },
            )
        }
    }

    suspend fun setAlarmSnoozeMinutes(minutes: Int) {
        dataStore.edit { it[ALARM_SNOOZE_MINUTES] = minutes }
    }

    suspend fun setAlarmVibrationEnabled(enabled: Boolean) {
        dataStore.edit { it[ALARM_VIBRATION_ENABLED] = enabled }
    }

    suspend fun setAlarmOverrideSilentModeEnabled(enabled: Boolean) {
        dataStore.edit { it[ALARM_OVERRIDE_SILENT_MODE_ENABLED] = enabled }
    }

    suspend fun setAlarmLastBioTimeOffsetMinutes(minutes: Int) {
        dataStore.edit { it[ALARM_LAST_BIO_TIME_OFFSET_MINUTES] = minutes }
    }

    suspend fun setAlarmScheduledEpoch(epochMillis: Long?) {
        dataStore.edit { preferences ->
            preferences.setLongOrRemove(ALARM_SCHEDULED_EPOCH, epochMillis)
        }
    }

    suspend fun setAlarmSound(uri: String?, label: String?) {
        dataStore.edit { preferences ->
            preferences.setStringOrRemove(ALARM_SOUND_URI, uri?.trim())
            preferences.setStringOrRemove(ALARM_SOUND_LABEL, label?.trim())
        }
    }

    suspend fun setBedtimeReminderEnabled(enabled: Boolean) {
        dataStore.edit { it[BEDTIME_REMINDER_ENABLED] = enabled }
    }

    suspend fun setBedtimeReminderLeadMinutes(minutes: Int) {
        dataStore.edit { it[BEDTIME_REMINDER_LEAD_MINUTES] = minutes }
    }

    suspend fun setBedtimeReminderRepeatDays(days: Set<DayOfWeek>) {
        dataStore.edit { preferences ->
            preferences.setStringOrRemove(
                BEDTIME_REMINDER_REPEAT_DAYS,
                days.sortedWith(compareBy { it.value }).joinToString(",") { it.name },
            )
        }
    }

    suspend fun setBedtimeReminderTone(tone: BedtimeReminderTone) {
        dataStore.edit { it[BEDTIME_REMINDER_TONE] = tone.name }
    }

    suspend fun setBedtimeReminderScheduledEpoch(epochMillis: Long?) {
        dataStore.edit { preferences ->
            preferences.setLongOrRemove(BEDTIME_REMINDER_SCHEDULED_EPOCH, epochMillis)
        }
    }

    suspend fun setBedtimeReminderSuggestedTime(time: String?) {
        dataStore.edit { preferences ->
            preferences.setStringOrRemove(BEDTIME_REMINDER_SUGGESTED_TIME, time?.trim())
        }
    }

    suspend fun setRhythmGuidanceRemindersEnabled(enabled: Boolean) {
        dataStore.edit { it[RHYTHM_GUIDANCE_REMINDERS_ENABLED] = enabled }
    }

    suspend fun setRhythmGuidanceLeadMinutes(minutes: Int) {
        dataStore.edit { it[RHYTHM_GUIDANCE_LEAD_MINUTES] = minutes }
    }

    suspend fun setRhythmGuidanceFocusSchedule(epochMillis: Long?, targetTime: String?) {
        dataStore.edit { preferences ->
            preferences.setLongOrRemove(RHYTHM_GUIDANCE_FOCUS_SCHEDULED_EPOCH, epochMillis)
            preferences.setStringOrRemove(RHYTHM_GUIDANCE_FOCUS_TARGET_TIME, targetTime?.trim())
        }
    }

    suspend fun setRhythmGuidanceRestSchedule(epochMillis: Long?, targetTime: String?) {
        dataStore.edit { preferences ->
            preferences.setLongOrRemove(RHYTHM_GUIDANCE_REST_SCHEDULED_EPOCH, epochMillis)
            preferences.setStringOrRemove(RHYTHM_GUIDANCE_REST_TARGET_TIME, targetTime?.trim())
        }
    }

    suspend fun setPlatformBaseUrl(baseUrl: String) {
        dataStore.edit { it[PLATFORM_BASE_URL] = normalisePlatformBaseUrl(baseUrl) }
    }

    suspend fun setPlatformClientId(clientId: String) {
        dataStore.edit { it[PLATFORM_CLIENT_ID] = clientId.trim() }
    }

    suspend fun setPlatformClientSecret(clientSecret: String) {
        dataStore.edit { it[PLATFORM_CLIENT_SECRET] = clientSecret.trim() }
    }

    suspend fun setPlatformRedirectUri(redirectUri: String) {
        dataStore.edit { it[PLATFORM_REDIRECT_URI] = normalisePlatformRedirectUri(redirectUri) }
    }

    suspend fun setPlatformSyncDirection(direction: CrsSyncDirection) {
        dataStore.edit { it[PLATFORM_SYNC_DIRECTION] = direction.name }
    }

    suspend fun setPlatformSyncPreference(preference: CrsSyncPreference) {
        dataStore.edit { it[PLATFORM_SYNC_PREFERENCE] = preference.name }
    }

    suspend fun setPlatformPendingAuthState(state: String) {
        dataStore.edit { it[PLATFORM_PENDING_AUTH_STATE] = state.trim() }
    }

    suspend fun setPlatformAuthToken(token: String, expiresAtEpochMillis: Long?, scope: String) {
        dataStore.edit { preferences ->
            preferences[PLATFORM_ACCESS_TOKEN] = token.trim()
            preferences[PLATFORM_TOKEN_SCOPE] = scope.trim()
            preferences[PLATFORM_PENDING_AUTH_STATE] = ""
            if (expiresAtEpochMillis != null) {
                preferences[PLATFORM_TOKEN_EXPIRES_AT] = expiresAtEpochMillis
            } else {
                preferences.remove(PLATFORM_TOKEN_EXPIRES_AT)
            }
        }
    }

    suspend fun setPlatformSyncMetadata(
        lastSyncEpochMillis: Long?,
        lastPullEpochMillis: Long?,
        lastPushEpochMillis: Long?,
    ) {
        dataStore.edit { preferences ->
            preferences.setLongOrRemove(PLATFORM_LAST_SYNC, lastSyncEpochMillis)
            preferences.setLongOrRemove(PLATFORM_LAST_PULL, lastPullEpochMillis)
            preferences.setLongOrRemove(PLATFORM_LAST_PUSH, lastPushEpochMillis)
        }
    }

    suspend fun setPlatformLastError(lastError: String) {
        dataStore.edit { it[PLATFORM_LAST_ERROR] = lastError.trim() }
    }

    suspend fun setPlatformPulledBiotime(
        bioTime: LocalTime?,
        anchorBioTime: LocalTime?,
        anchorUpdatedAtEpochMillis: Long?,
        freshness: String?,
    ) {
        dataStore.edit { preferences ->
            preferences.setStringOrRemove(PLATFORM_LAST_BIOTIME, bioTime?.toString())
            preferences.setStringOrRemove(PLATFORM_LAST_ANCHOR_BIOTIME, anchorBioTime?.toString())
            preferences.setLongOrRemove(
                PLATFORM_LAST_ANCHOR_UPDATED_AT,
                anchorUpdatedAtEpochMillis,
            )
            preferences.setStringOrRemove(PLATFORM_LAST_FRESHNESS, freshness)
        }
    }

    suspend fun setAdaptiveCrsWeights(weights: AdaptiveCrsWeights) {
        val normalised = weights.normalised()
        dataStore.edit { preferences ->
            preferences[ADAPTIVE_CRS_SLEEP_WEIGHT] = normalised.sleepWeight
            preferences[ADAPTIVE_CRS_ACTIVITY_WEIGHT] = normalised.activityWeight
            preferences[ADAPTIVE_CRS_HRV_WEIGHT] = normalised.hrvWeight
            preferences[ADAPTIVE_CRS_LIGHT_WEIGHT] = normalised.lightWeight
            preferences[ADAPTIVE_CRS_SAMPLE_COUNT] = normalised.sampleCount
            preferences.setLongOrRemove(
                ADAPTIVE_CRS_LAST_UPDATED_EPOCH_DAY,
                normalised.lastUpdatedEpochDay,
            )
        }
    }

    suspend fun clearPlatformConnection() {
        dataStore.edit { preferences ->
            preferences.remove(PLATFORM_PENDING_AUTH_STATE)
            preferences.remove(PLATFORM_ACCESS_TOKEN)
            preferences.remove(PLATFORM_TOKEN_EXPIRES_AT)
            preferences.remove(PLATFORM_TOKEN_SCOPE)
            preferences.remove(PLATFORM_LAST_SYNC)
            preferences.remove(PLATFORM_LAST_PULL)
            preferences.remove(PLATFORM_LAST_PUSH)
            preferences.remove(PLATFORM_LAST_ERROR)
            preferences.remove(PLATFORM_LAST_BIOTIME)
            preferences.remove(PLATFORM_LAST_ANCHOR_BIOTIME)
            preferences.remove(PLATFORM_LAST_ANCHOR_UPDATED_AT)
            preferences.remove(PLATFORM_LAST_FRESHNESS)
        }
    }

    suspend fun setSourceEnabled(type: DataSourceType, enabled: Boolean) {
        val key = when (type) {
            DataSourceType.MANUAL -> return
            DataSourceType.LIGHT_SENSOR -> LIGHT_SENSOR_ENABLED
            DataSourceType.MOTION_SENSOR -> MOTION_SENSOR_ENABLED
            DataSourceType.HEALTH_CONNECT -> HEALTH_CONNECT_ENABLED
            DataSourceType.FITBIT -> FITBIT_ENABLED
            DataSourceType.EXTERNAL_SENSOR_BRIDGE -> EXTERNAL_BRIDGE_ENABLED
            DataSourceType.CRS_PLATFORM_SYNC -> PLATFORM_SYNC_ENABLED
        }
        dataStore.edit { it[key] = enabled }
    }

    private inline fun <reified T : Enum<T>> parseEnum(raw: String?): T? {
        return raw?.trim()?.takeIf(String::isNotBlank)?.let { candidate ->
            runCatching { enumValueOf<T>(candidate) }.getOrNull()
        }
    }

    private fun parseTime(raw: String): LocalTime? =
        runCatching { LocalTime.parse(raw) }.getOrNull()

    private fun parseDayOfWeek(raw: String): java.time.DayOfWeek? =
        runCatching { java.time.DayOfWeek.valueOf(raw.trim()) }.getOrNull()

    private fun MutablePreferences.setLongOrRemove(key: Preferences.Key<Long>, value: Long?) {
        if (value == null) remove(key) else this[key] = value
    }

    private fun MutablePreferences.setStringOrRemove(key: Preferences.Key<String>, value: String?) {
        if (value.isNullOrBlank()) remove(key) else this[key] = value
    }

    // Strips query, fragment and a known endpoint path so only the platform base URL is kept.
    private fun normalisePlatformBaseUrl(raw: String): String {
        val withoutQuery = raw.trim()
            .substringBefore('?')
            .substringBefore('#')
            .trimEnd(*charArrayOf())
        val endpointSuffix = listOf(
            "/connect/authorize.php",
            "/connect/token.php",
            "/api/v1/biotime/now.php",
            "/api/upload_daily.php",
            "/admin/register_client.php",
        ).firstOrNull { withoutQuery.endsWith(it, ignoreCase = true) }
        return endpointSuffix?.let { withoutQuery.removeSuffix(it).trimEnd(*charArrayOf()) } ?: withoutQuery
    }

    // Blank input and any path below the OAuth callback collapse to the base callback URI.
    private fun normalisePlatformRedirectUri(raw: String): String {
        val uri = raw.trim().ifBlank { "garverex://oauth/crs" }
        return if (uri == "garverex://oauth/crs/auth" || uri.startsWith("garverex://oauth/crs/")) {
            "garverex://oauth/crs"
        } else {
            uri
        }
    }

    private companion object {
        val CHRONOTYPE_MODE = PreferencesKeys.stringKey("chronotype_mode")
        val MANUAL_CHRONOTYPE = PreferencesKeys.stringKey("manual_chronotype")
        val ALARM_ENABLED = PreferencesKeys.booleanKey("alarm_enabled")
        val ALARM_MODE = PreferencesKeys.stringKey("alarm_mode")
        val ALARM_BIO_TIME_UPDATE_POLICY = PreferencesKeys.stringKey("alarm_bio_time_update_policy")
        val ALARM_TARGET_TIME = PreferencesKeys.stringKey("alarm_target_time")
        val ALARM_WINDOW_MINUTES = PreferencesKeys.intKey("alarm_window_minutes")
        val ALARM_REPEAT_DAYS = PreferencesKeys.stringKey("alarm_repeat_days")
        val ALARM_SNOOZE_MINUTES = PreferencesKeys.intKey("alarm_snooze_minutes")
        val ALARM_VIBRATION_ENABLED = PreferencesKeys.booleanKey("alarm_vibration_enabled")
        val ALARM_OVERRIDE_SILENT_MODE_ENABLED = PreferencesKeys.booleanKey("alarm_override_silent_mode_enabled")
        val ALARM_LAST_BIO_TIME_OFFSET_MINUTES = PreferencesKeys.intKey("alarm_last_bio_time_offset_minutes")
        val ALARM_SCHEDULED_EPOCH = PreferencesKeys.longKey("alarm_scheduled_epoch")
        val ALARM_SOUND_URI = PreferencesKeys.stringKey("alarm_sound_uri")
        val ALARM_SOUND_LABEL = PreferencesKeys.stringKey("alarm_sound_label")
        val BEDTIME_REMINDER_ENABLED = PreferencesKeys.booleanKey("bedtime_reminder_enabled")
        val BEDTIME_REMINDER_LEAD_MINUTES = PreferencesKeys.intKey("bedtime_reminder_lead_minutes")
        val BEDTIME_REMINDER_REPEAT_DAYS = PreferencesKeys.stringKey("bedtime_reminder_repeat_days")
        val BEDTIME_REMINDER_TONE = PreferencesKeys.stringKey("bedtime_reminder_tone")
        val BEDTIME_REMINDER_SCHEDULED_EPOCH = PreferencesKeys.longKey("bedtime_reminder_scheduled_epoch")
        val BEDTIME_REMINDER_SUGGESTED_TIME = PreferencesKeys.stringKey("bedtime_reminder_suggested_time")
        val RHYTHM_GUIDANCE_REMINDERS_ENABLED = PreferencesKeys.booleanKey("rhythm_guidance_reminders_enabled")
        val RHYTHM_GUIDANCE_LEAD_MINUTES = PreferencesKeys.intKey("rhythm_guidance_lead_minutes")
        val RHYTHM_GUIDANCE_FOCUS_SCHEDULED_EPOCH = PreferencesKeys.longKey("rhythm_guidance_focus_scheduled_epoch")
        val RHYTHM_GUIDANCE_REST_SCHEDULED_EPOCH = PreferencesKeys.longKey("rhythm_guidance_rest_scheduled_epoch")
        val RHYTHM_GUIDANCE_FOCUS_TARGET_TIME = PreferencesKeys.stringKey("rhythm_guidance_focus_target_time")
        val RHYTHM_GUIDANCE_REST_TARGET_TIME = PreferencesKeys.stringKey("rhythm_guidance_rest_target_time")
        val HEALTH_CONNECT_ENABLED = PreferencesKeys.booleanKey("health_connect_enabled")
        val FITBIT_ENABLED = PreferencesKeys.booleanKey("fitbit_enabled")
        val LIGHT_SENSOR_ENABLED = PreferencesKeys.booleanKey("light_sensor_enabled")
        val MOTION_SENSOR_ENABLED = PreferencesKeys.booleanKey("motion_sensor_enabled")
        val LOCK_SCREEN_BIO_TIME_ENABLED = PreferencesKeys.booleanKey("lock_screen_biotime_enabled")
        val LOCK_SCREEN_BIO_TIME_PRIVACY = PreferencesKeys.stringKey("lock_screen_biotime_privacy")
        val PRIVACY_MODE_ENABLED = PreferencesKeys.booleanKey("privacy_mode_enabled")
        val LANGUAGE = PreferencesKeys.stringKey("language")
        val THEME_MODE = PreferencesKeys.stringKey("theme_mode")
        val USE_24_HOUR = PreferencesKeys.booleanKey("use_24_hour")
        val RETENTION_DAYS = PreferencesKeys.intKey("retention_days")
        val APP_UPDATE_AUTO_CHECK_ENABLED = PreferencesKeys.booleanKey("app_update_auto_check_enabled")
        val DEVELOPER_DEBUG = PreferencesKeys.booleanKey("developer_debug")
        val EXTERNAL_BRIDGE_ENABLED = PreferencesKeys.booleanKey("external_bridge_enabled")
        val PLATFORM_SYNC_ENABLED = PreferencesKeys.booleanKey("platform_sync_enabled")
        val PLATFORM_BASE_URL = PreferencesKeys.stringKey("platform_base_url")
        val PLATFORM_CLIENT_ID = PreferencesKeys.stringKey("platform_client_id")
        val PLATFORM_CLIENT_SECRET = PreferencesKeys.stringKey("platform_client_secret")
        val PLATFORM_REDIRECT_URI = PreferencesKeys.stringKey("platform_redirect_uri")
        val PLATFORM_SYNC_DIRECTION = PreferencesKeys.stringKey("platform_sync_direction")
        val PLATFORM_SYNC_PREFERENCE = PreferencesKeys.stringKey("platform_sync_preference")
        val PLATFORM_ACCESS_TOKEN = PreferencesKeys.stringKey("platform_access_token")
        val PLATFORM_TOKEN_EXPIRES_AT = PreferencesKeys.longKey("platform_token_expires_at")
        val PLATFORM_TOKEN_SCOPE = PreferencesKeys.stringKey("platform_token_scope")
        val PLATFORM_PENDING_AUTH_STATE = PreferencesKeys.stringKey("platform_pending_auth_state")
        val PLATFORM_LAST_SYNC = PreferencesKeys.longKey("platform_last_sync")
        val PLATFORM_LAST_PULL = PreferencesKeys.longKey("platform_last_pull")
        val PLATFORM_LAST_PUSH = PreferencesKeys.longKey("platform_last_push")
        val PLATFORM_LAST_ERROR = PreferencesKeys.stringKey("platform_last_error")
        val PLATFORM_LAST_BIOTIME = PreferencesKeys.stringKey("platform_last_biotime")
        val PLATFORM_LAST_ANCHOR_BIOTIME = PreferencesKeys.stringKey("platform_last_anchor_biotime")
        val PLATFORM_LAST_ANCHOR_UPDATED_AT = PreferencesKeys.longKey("platform_last_anchor_updated_at")
        val PLATFORM_LAST_FRESHNESS = PreferencesKeys.stringKey("platform_last_freshness")
        val ADAPTIVE_CRS_SLEEP_WEIGHT = PreferencesKeys.doubleKey("adaptive_crs_sleep_weight")
        val ADAPTIVE_CRS_ACTIVITY_WEIGHT = PreferencesKeys.doubleKey("adaptive_crs_activity_weight")
        val ADAPTIVE_CRS_HRV_WEIGHT = PreferencesKeys.doubleKey("adaptive_crs_hrv_weight")
        val ADAPTIVE_CRS_LIGHT_WEIGHT = PreferencesKeys.doubleKey("adaptive_crs_light_weight")
        val ADAPTIVE_CRS_SAMPLE_COUNT = PreferencesKeys.intKey("adaptive_crs_sample_count")
        val ADAPTIVE_CRS_LAST_UPDATED_EPOCH_DAY = PreferencesKeys.longKey("adaptive_crs_last_updated_epoch_day")
    }
}
