/*
 * Stores app settings, alarm, bedtime and rhythm-guidance schedules, CRS platform credentials and
 * sync state, and adaptive CRS weights in one Preferences DataStore. It exposes them as three
 * read-only flows that all wrap the same data stream. Each setter is a suspend function making at
 * most one dataStore.edit call, so the keys it touches commit together and collectors see them in
 * one snapshot. Setters using setLongOrRemove or setStringOrRemove delete a key instead of storing
 * an empty value. The flow classes read back through the same companion keys, so writers and
 * readers share key names and types.
 */
package com.garverex.app.data.preferences

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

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

/**
 * The delegate keeps a single DataStore per process for this file name, and declaring it at top
 * level lets every SettingsDataStore instance share that one store. The library does not allow two
 * active DataStores on the same file.
 */
internal val Context.garveRexSettingsDataStore by preferencesDataStore(name = "garverex_settings")

class SettingsDataStore(
    context: Context,
) {
    // Going through applicationContext keeps an Activity or Service passed in from becoming the
    // delegate's receiver.
    private val dataStore: DataStore<Preferences> = context.applicationContext.garveRexSettingsDataStore

    // The flows are cold and built once per instance. Each new collector starts its own read of
    // dataStore.data and then receives every later committed edit. The store itself is passed
    // along too, as PlatformConnectionFlow needs it for parseTime.
    val settingsFlow: Flow<AppSettings> = AppSettingsFlow(dataStore.data, this)

    val platformConnectionFlow: Flow<StoredCrsPlatformConnection> = PlatformConnectionFlow(dataStore.data, this)

    // Needs only the raw data, because weights are stored as plain doubles and normalised as they
    // are read.
    val adaptiveCrsWeightsFlow: Flow<AdaptiveCrsWeights> = AdaptiveCrsWeightsFlow(dataStore.data)

    suspend fun setChronotypeMode(mode: ChronotypeMode) {
        dataStore.edit(SetChronotypeModeEdit(mode))
    }

    suspend fun setManualChronotype(chronotype: Chronotype?) {
        dataStore.edit { it.applyManualChronotype(chronotype) }
    }

    suspend fun setLanguage(language: LocalisationLanguage) {
        dataStore.edit(SetLanguageEdit(language))
    }

    suspend fun setThemeMode(themeMode: ThemeMode) {
        dataStore.edit { it.applyThemeMode(themeMode) }
    }

    suspend fun setUse24Hour(use24Hour: Boolean) {
        dataStore.edit { it.applyUse24Hour(use24Hour) }
    }

    suspend fun setPrivacyMode(enabled: Boolean) {
        dataStore.edit { it.applyPrivacyMode(enabled) }
    }

    suspend fun setRetentionDays(days: Int) {
        dataStore.edit { it.applyRetentionDays(days) }
    }

    suspend fun setAppUpdateAutoCheckEnabled(enabled: Boolean) {
        dataStore.edit(SetAppUpdateAutoCheckEnabledEdit(enabled))
    }

    suspend fun setDeveloperDebug(enabled: Boolean) {
        dataStore.edit(SetDeveloperDebugEdit(enabled))
    }

    suspend fun setLockScreenBioTimeEnabled(enabled: Boolean) {
        dataStore.edit(SetLockScreenBioTimeEnabledEdit(enabled))
    }

    suspend fun setLockScreenBioTimePrivacy(privacy: LockScreenBioTimePrivacy) {
        dataStore.edit { it.applyLockScreenBioTimePrivacy(privacy) }
    }

    suspend fun setAlarmEnabled(enabled: Boolean) {
        dataStore.edit(setAlarmEnabledEdit(enabled))
    }

    suspend fun setAlarmMode(mode: AlarmMode) {
        dataStore.edit(setAlarmModeEdit(mode))
    }

    suspend fun setAlarmBioTimeUpdatePolicy(policy: AlarmBioTimeUpdatePolicy) {
        dataStore.edit(setAlarmBioTimeUpdatePolicyEdit(policy))
    }

    suspend fun setAlarmTargetTime(time: String) {
        dataStore.edit(setAlarmTargetTimeEdit(time))
    }

    suspend fun setAlarmWindowMinutes(minutes: Int) {
        dataStore.edit(SetAlarmWindowMinutesEdit(minutes))
    }

    // Days are sorted with dayOfWeekComparator, then joined with commas through dayNameTransform,
    // so the stored order follows the comparator rather than the set's iteration order. An empty
    // set joins to an empty string, which setStringOrRemove turns into removing the key.
    suspend fun setAlarmRepeatDays(days: Set<DayOfWeek>) {
        dataStore.edit { preferences ->
            preferences.setStringOrRemove(
                ALARM_REPEAT_DAYS,
                days.sortedWith(dayOfWeekComparator).joinToString(",", transform = dayNameTransform),
            )
        }
    }

    suspend fun setAlarmSnoozeMinutes(minutes: Int) {
        dataStore.edit(setAlarmSnoozeMinutesEdit(minutes))
    }

    suspend fun setAlarmVibrationEnabled(enabled: Boolean) {
        dataStore.edit(SetAlarmVibrationEnabledEdit(enabled))
    }

    suspend fun setAlarmOverrideSilentModeEnabled(enabled: Boolean) {
        dataStore.edit(setAlarmOverrideSilentModeEnabledEdit(enabled))
    }

    suspend fun setAlarmLastBioTimeOffsetMinutes(minutes: Int) {
        dataStore.edit(setAlarmLastBioTimeOffsetMinutesEdit(minutes))
    }

    // Null removes the key, so a cleared schedule reads as absent rather than as a sentinel epoch.
    suspend fun setAlarmScheduledEpoch(epochMillis: Long?) {
        dataStore.edit { preferences ->
            preferences.setLongOrRemove(ALARM_SCHEDULED_EPOCH, epochMillis)
        }
    }

    // Both values are trimmed and written in one transaction. Each is removed on its own when null
    // or blank, so passing two nulls clears the sound, while a blank label alone still keeps the
    // uri.
    suspend fun setAlarmSound(uri: String?, label: String?) {
        dataStore.edit { preferences ->
            preferences.setStringOrRemove(ALARM_SOUND_URI, uri?.trim())
            preferences.setStringOrRemove(ALARM_SOUND_LABEL, label?.trim())
        }
    }

    suspend fun setBedtimeReminderEnabled(enabled: Boolean) {
        dataStore.edit(SetBedtimeReminderEnabledEdit(enabled))
    }

    suspend fun setBedtimeReminderLeadMinutes(minutes: Int) {
        dataStore.edit(SetBedtimeReminderLeadMinutesEdit(minutes))
    }

    // Stored like the alarm repeat days, but through DayOfWeekComparator() and
    // DayOfWeekNameSelector; an empty set likewise removes the key.
    suspend fun setBedtimeReminderRepeatDays(days: Set<DayOfWeek>) {
        dataStore.edit { preferences ->
            preferences.setStringOrRemove(
                BEDTIME_REMINDER_REPEAT_DAYS,
                days.sortedWith(DayOfWeekComparator()).joinToString(",", transform = DayOfWeekNameSelector),
            )
        }
    }

    suspend fun setBedtimeReminderTone(tone: BedtimeReminderTone) {
        dataStore.edit(SetBedtimeReminderToneEdit(tone))
    }

    suspend fun setBedtimeReminderScheduledEpoch(epochMillis: Long?) {
        dataStore.edit { preferences ->
            preferences.setLongOrRemove(BEDTIME_REMINDER_SCHEDULED_EPOCH, epochMillis)
        }
    }

    // Trimmed before storing; null, empty or whitespace-only text removes the suggestion.
    suspend fun setBedtimeReminderSuggestedTime(time: String?) {
        dataStore.edit { preferences ->
            preferences.setStringOrRemove(BEDTIME_REMINDER_SUGGESTED_TIME, time?.trim())
        }
    }

    suspend fun setRhythmGuidanceRemindersEnabled(enabled: Boolean) {
        dataStore.edit { it.applyRhythmGuidanceRemindersEnabled(enabled) }
    }

    suspend fun setRhythmGuidanceLeadMinutes(minutes: Int) {
        dataStore.edit { it.applyRhythmGuidanceLeadMinutes(minutes) }
    }

    // Epoch and target time commit in one edit, each removed on its own when null (or blank, for
    // the time), so collectors see both parts of the schedule change together.
    suspend fun setRhythmGuidanceFocusSchedule(epochMillis: Long?, targetTime: String?) {
        dataStore.edit { preferences ->
            preferences.setLongOrRemove(RHYTHM_GUIDANCE_FOCUS_SCHEDULED_EPOCH, epochMillis)
            preferences.setStringOrRemove(RHYTHM_GUIDANCE_FOCUS_TARGET_TIME, targetTime?.trim())
        }
    }

    // Same pairing as the focus schedule, applied to the rest keys.
    suspend fun setRhythmGuidanceRestSchedule(epochMillis: Long?, targetTime: String?) {
        dataStore.edit { preferences ->
            preferences.setLongOrRemove(RHYTHM_GUIDANCE_REST_SCHEDULED_EPOCH, epochMillis)
            preferences.setStringOrRemove(RHYTHM_GUIDANCE_REST_TARGET_TIME, targetTime?.trim())
        }
    }

    // The URL is normalised before storing, and it is stored even when blank, unlike the
    // setStringOrRemove setters. For example, ' <base>/connect/token.php?x=1 ' is trimmed, cut at
    // '?', and stripped of the token suffix, leaving '<base>'.
    suspend fun setPlatformBaseUrl(baseUrl: String) {
        dataStore.edit { it[PLATFORM_BASE_URL] = normalisePlatformBaseUrl(baseUrl) }
    }

    suspend fun setPlatformClientId(clientId: String) {
        dataStore.edit { it.applyPlatformClientId(clientId) }
    }

    suspend fun setPlatformClientSecret(clientSecret: String) {
        dataStore.edit { it.applyPlatformClientSecret(clientSecret) }
    }

    // Goes through normalisePlatformRedirectUri, so blank input stores the default callback URI
    // instead of an empty value.
    suspend fun setPlatformRedirectUri(redirectUri: String) {
        dataStore.edit { it[PLATFORM_REDIRECT_URI] = normalisePlatformRedirectUri(redirectUri) }
    }

    suspend fun setPlatformSyncDirection(direction: CrsSyncDirection) {
        dataStore.edit { it.applyPlatformSyncDirection(direction) }
    }

    suspend fun setPlatformSyncPreference(preference: CrsSyncPreference) {
        dataStore.edit { it.applyPlatformSyncPreference(preference) }
    }

    suspend fun setPlatformPendingAuthState(state: String?) {
        dataStore.edit { it.applyPlatformPendingAuthState(state) }
    }

    suspend fun setPlatformAuthToken(token: String?, expiresAtEpochMillis: Long?, scope: String?) {
        dataStore.edit { preferences ->
            preferences.applyPlatformAuthToken(token, expiresAtEpochMillis, scope)
            // This runs after applyPlatformAuthToken in the same transaction.
            // PlatformConnectionFlow treats a blank pending auth state as missing, so readers see
            // the new token and no pending state in one snapshot.
            preferences[PLATFORM_PENDING_AUTH_STATE] = ""
        }
    }

    // Each timestamp is set or removed independently, so null clears only that field, and all
    // three changes commit together.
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

    suspend fun setPlatformLastError(lastError: String?) {
        dataStore.edit { it.applyPlatformLastError(lastError) }
    }

    // Times are stored as LocalTime.toString() text such as 07:30, which PlatformConnectionFlow
    // parses back with parseTime. A null time, or a null or blank freshness, removes its key, and
    // all four keys commit together.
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
        // Weights are normalised before the edit and AdaptiveCrsWeightsFlow normalises again on
        // read, so both stored and emitted values pass through normalised().
        val normalised = weights.normalised()
        dataStore.edit(setAdaptiveCrsWeightsEdit(normalised, this))
    }

    suspend fun clearPlatformConnection() {
        dataStore.edit(clearPlatformConnectionEdit)
    }

    suspend fun setSourceEnabled(type: DataSourceType, enabled: Boolean) {
        // The when is an exhaustive expression over DataSourceType, so adding a constant without a
        // branch fails to compile. MANUAL has no stored toggle and returns before any edit is
        // made.
        val key = when (type) {
            DataSourceType.MANUAL -> return
            DataSourceType.LIGHT_SENSOR -> LIGHT_SENSOR_ENABLED
            DataSourceType.MOTION_SENSOR -> MOTION_SENSOR_ENABLED
            DataSourceType.HEALTH_CONNECT -> HEALTH_CONNECT_ENABLED
            DataSourceType.FITBIT -> FITBIT_ENABLED
            DataSourceType.EXTERNAL_SENSOR_BRIDGE -> EXTERNAL_BRIDGE_ENABLED
            DataSourceType.CRS_PLATFORM_SYNC -> PLATFORM_SYNC_ENABLED
        }
        dataStore.edit { it.applySourceEnabled(key, enabled) }
    }

    // Trims the input and turns null or blank into null, then looks the name up case-sensitively.
    // A name matching no constant gives null instead of throwing, so ' X ' finds a constant named
    // X while 'x' does not.
    private inline fun <reified T : Enum<T>> parseEnum(raw: String?): T? {
        return raw?.trim()?.takeIf(String::isNotBlank)?.let { candidate ->
            runCatching { enumValueOf<T>(candidate) }.getOrNull()
        }
    }

    // Accepts ISO-8601 local times such as 07:30 or 07:30:15; any other text gives null rather
    // than an exception.
    internal fun parseTime(raw: String): LocalTime? =
        runCatching { LocalTime.parse(raw) }.getOrNull()

    // Matches constant names after trimming, so ' MONDAY ' parses while 'Monday' or 'MON' gives
    // null.
    internal fun parseDayOfWeek(raw: String): java.time.DayOfWeek? =
        runCatching { java.time.DayOfWeek.valueOf(raw.trim()) }.getOrNull()

    // Null deletes the key instead of storing a placeholder, so readers see an absent value.
    internal fun MutablePreferences.setLongOrRemove(key: Preferences.Key<Long>, value: Long?) {
        if (value == null) remove(key) else this[key] = value
    }

    // Null, empty and whitespace-only values all delete the key. Other values are stored as given,
    // untrimmed, so setters that want trimming do it before calling.
    private fun MutablePreferences.setStringOrRemove(key: Preferences.Key<String>, value: String?) {
        if (value.isNullOrBlank()) remove(key) else this[key] = value
    }

    // Strips query, fragment and a known endpoint path so only the platform base URL is kept.
    private fun normalisePlatformBaseUrl(raw: String): String {
        // Cutting at '?' first also drops any fragment after the query; the '#' cut then handles a
        // fragment with no query.
        val withoutQuery = raw.trim()
            .substringBefore('?')
            .substringBefore('#')
            .trimEnd(*charArrayOf())
        // At most one suffix is stripped: the first in this list that the URL ends with, ignoring
        // case. A URL ending in a trailing slash or any other path matches none and is kept.
        val endpointSuffix = listOf(
            "/connect/authorize.php",
            "/connect/token.php",
            "/api/v1/biotime/now.php",
            "/api/upload_daily.php",
            "/admin/register_client.php",
        ).firstOrNull { withoutQuery.endsWith(it, ignoreCase = true) }
        // With no match, the trimmed URL minus its query and fragment is returned.
        return endpointSuffix?.let { withoutQuery.removeSuffix(it).trimEnd(*charArrayOf()) } ?: withoutQuery
    }

    // Blank input and any path below the OAuth callback collapse to the base callback URI.
    internal fun normalisePlatformRedirectUri(raw: String): String {
        val uri = raw.trim().ifBlank { "garverex://oauth/crs" }
        return if (uri == "garverex://oauth/crs/auth" || uri.startsWith("garverex://oauth/crs/")) {
            "garverex://oauth/crs"
        } else {
            uri
        }
    }

    // These strings are the on-disk names, so renaming one leaves values saved under the old name
    // unread, and each name must keep the value type it was first written with. The object is
    // internal so the flow classes in this package can read the same keys.
    internal companion object {
        val CHRONOTYPE_MODE = stringPreferencesKey("chronotype_mode")
        val MANUAL_CHRONOTYPE = stringPreferencesKey("manual_chronotype")
        val ALARM_ENABLED = booleanPreferencesKey("alarm_enabled")
        val ALARM_MODE = stringPreferencesKey("alarm_mode")
        val ALARM_BIO_TIME_UPDATE_POLICY = stringPreferencesKey("alarm_bio_time_update_policy")
        val ALARM_TARGET_TIME = stringPreferencesKey("alarm_target_time")
        val ALARM_WINDOW_MINUTES = intPreferencesKey("alarm_window_minutes")
        /**
         * Holds the comma-joined day names written by setAlarmRepeatDays; absent when no day is
         * set.
         */
        val ALARM_REPEAT_DAYS = stringPreferencesKey("alarm_repeat_days")
        val ALARM_SNOOZE_MINUTES = intPreferencesKey("alarm_snooze_minutes")
        val ALARM_VIBRATION_ENABLED = booleanPreferencesKey("alarm_vibration_enabled")
        val ALARM_OVERRIDE_SILENT_MODE_ENABLED = booleanPreferencesKey("alarm_override_silent_mode_enabled")
        val ALARM_LAST_BIO_TIME_OFFSET_MINUTES = intPreferencesKey("alarm_last_bio_time_offset_minutes")
        /**
         * Epoch milliseconds from setAlarmScheduledEpoch, removed when that setter is given null.
         */
        val ALARM_SCHEDULED_EPOCH = longPreferencesKey("alarm_scheduled_epoch")
        val ALARM_SOUND_URI = stringPreferencesKey("alarm_sound_uri")
        val ALARM_SOUND_LABEL = stringPreferencesKey("alarm_sound_label")
        val BEDTIME_REMINDER_ENABLED = booleanPreferencesKey("bedtime_reminder_enabled")
        val BEDTIME_REMINDER_LEAD_MINUTES = intPreferencesKey("bedtime_reminder_lead_minutes")
        val BEDTIME_REMINDER_REPEAT_DAYS = stringPreferencesKey("bedtime_reminder_repeat_days")
        val BEDTIME_REMINDER_TONE = stringPreferencesKey("bedtime_reminder_tone")
        val BEDTIME_REMINDER_SCHEDULED_EPOCH = longPreferencesKey("bedtime_reminder_scheduled_epoch")
        val BEDTIME_REMINDER_SUGGESTED_TIME = stringPreferencesKey("bedtime_reminder_suggested_time")
        val RHYTHM_GUIDANCE_REMINDERS_ENABLED = booleanPreferencesKey("rhythm_guidance_reminders_enabled")
        val RHYTHM_GUIDANCE_LEAD_MINUTES = intPreferencesKey("rhythm_guidance_lead_minutes")
        val RHYTHM_GUIDANCE_FOCUS_SCHEDULED_EPOCH = longPreferencesKey("rhythm_guidance_focus_scheduled_epoch")
        val RHYTHM_GUIDANCE_REST_SCHEDULED_EPOCH = longPreferencesKey("rhythm_guidance_rest_scheduled_epoch")
        val RHYTHM_GUIDANCE_FOCUS_TARGET_TIME = stringPreferencesKey("rhythm_guidance_focus_target_time")
        val RHYTHM_GUIDANCE_REST_TARGET_TIME = stringPreferencesKey("rhythm_guidance_rest_target_time")
        val HEALTH_CONNECT_ENABLED = booleanPreferencesKey("health_connect_enabled")
        val FITBIT_ENABLED = booleanPreferencesKey("fitbit_enabled")
        val LIGHT_SENSOR_ENABLED = booleanPreferencesKey("light_sensor_enabled")
        val MOTION_SENSOR_ENABLED = booleanPreferencesKey("motion_sensor_enabled")
        val LOCK_SCREEN_BIO_TIME_ENABLED = booleanPreferencesKey("lock_screen_biotime_enabled")
        val LOCK_SCREEN_BIO_TIME_PRIVACY = stringPreferencesKey("lock_screen_biotime_privacy")
        val PRIVACY_MODE_ENABLED = booleanPreferencesKey("privacy_mode_enabled")
        val LANGUAGE = stringPreferencesKey("language")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val USE_24_HOUR = booleanPreferencesKey("use_24_hour")
        val RETENTION_DAYS = intPreferencesKey("retention_days")
        val APP_UPDATE_AUTO_CHECK_ENABLED = booleanPreferencesKey("app_update_auto_check_enabled")
        val DEVELOPER_DEBUG = booleanPreferencesKey("developer_debug")
        val EXTERNAL_BRIDGE_ENABLED = booleanPreferencesKey("external_bridge_enabled")
        val PLATFORM_SYNC_ENABLED = booleanPreferencesKey("platform_sync_enabled")
        /**
         * Holds the normalised base URL, which may be an empty string because setPlatformBaseUrl
         * does not remove blank input.
         */
        val PLATFORM_BASE_URL = stringPreferencesKey("platform_base_url")
        val PLATFORM_CLIENT_ID = stringPreferencesKey("platform_client_id")
        val PLATFORM_CLIENT_SECRET = stringPreferencesKey("platform_client_secret")
        /**
         * Never blank when written by setPlatformRedirectUri, which substitutes the default
         * callback URI.
         */
        val PLATFORM_REDIRECT_URI = stringPreferencesKey("platform_redirect_uri")
        val PLATFORM_SYNC_DIRECTION = stringPreferencesKey("platform_sync_direction")
        val PLATFORM_SYNC_PREFERENCE = stringPreferencesKey("platform_sync_preference")
        val PLATFORM_ACCESS_TOKEN = stringPreferencesKey("platform_access_token")
        val PLATFORM_TOKEN_EXPIRES_AT = longPreferencesKey("platform_token_expires_at")
        val PLATFORM_TOKEN_SCOPE = stringPreferencesKey("platform_token_scope")
        /**
         * setPlatformAuthToken stores an empty string here, which PlatformConnectionFlow reads as
         * null.
         */
        val PLATFORM_PENDING_AUTH_STATE = stringPreferencesKey("platform_pending_auth_state")
        val PLATFORM_LAST_SYNC = longPreferencesKey("platform_last_sync")
        val PLATFORM_LAST_PULL = longPreferencesKey("platform_last_pull")
        val PLATFORM_LAST_PUSH = longPreferencesKey("platform_last_push")
        val PLATFORM_LAST_ERROR = stringPreferencesKey("platform_last_error")
        /**
         * LocalTime text; this value and the anchor time are parsed with parseTime on read.
         */
        val PLATFORM_LAST_BIOTIME = stringPreferencesKey("platform_last_biotime")
        val PLATFORM_LAST_ANCHOR_BIOTIME = stringPreferencesKey("platform_last_anchor_biotime")
        val PLATFORM_LAST_ANCHOR_UPDATED_AT = longPreferencesKey("platform_last_anchor_updated_at")
        val PLATFORM_LAST_FRESHNESS = stringPreferencesKey("platform_last_freshness")
        /**
         * AdaptiveCrsWeightsFlow reads each of the four weight keys with a 0.25 default and
         * normalises them together.
         */
        val ADAPTIVE_CRS_SLEEP_WEIGHT = doublePreferencesKey("adaptive_crs_sleep_weight")
        val ADAPTIVE_CRS_ACTIVITY_WEIGHT = doublePreferencesKey("adaptive_crs_activity_weight")
        val ADAPTIVE_CRS_HRV_WEIGHT = doublePreferencesKey("adaptive_crs_hrv_weight")
        val ADAPTIVE_CRS_LIGHT_WEIGHT = doublePreferencesKey("adaptive_crs_light_weight")
        val ADAPTIVE_CRS_SAMPLE_COUNT = intPreferencesKey("adaptive_crs_sample_count")
        val ADAPTIVE_CRS_LAST_UPDATED_EPOCH_DAY = longPreferencesKey("adaptive_crs_last_updated_epoch_day")
    }
}
