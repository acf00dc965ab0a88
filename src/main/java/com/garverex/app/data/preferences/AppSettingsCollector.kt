/*
 * Turns each DataStore Preferences snapshot into one AppSettings value and passes it on to a
 * downstream collector. An upstream Preferences flow calls emit once per snapshot. Emit reads
 * every key through SettingsDataStore's key constants, fills in a fixed default wherever a value
 * is absent or unusable, and then forwards the result. SettingsDataStore is used here only for its
 * keys and two parsing helpers, and nothing is written back. The class keeps no state between
 * snapshots, so each one is mapped on its own.
 */
package com.garverex.app.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.garverex.app.domain.model.AlarmBioTimeUpdatePolicy
import com.garverex.app.domain.model.AlarmMode
import com.garverex.app.domain.model.AppSettings
import com.garverex.app.domain.model.BedtimeReminderTone
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.ChronotypeMode
import com.garverex.app.domain.model.CrsSyncDirection
import com.garverex.app.domain.model.CrsSyncPreference
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.LockScreenBioTimePrivacy
import com.garverex.app.domain.model.ThemeMode
import kotlinx.coroutines.flow.FlowCollector

/**
 * Acts as the bridge between two collectors. It takes Preferences in and sends AppSettings out,
 * keeping only the downstream collector and the store whose helpers it calls.
 */
class AppSettingsCollector(
    private val collector: FlowCollector<AppSettings>,
    private val store: SettingsDataStore,
) : FlowCollector<Preferences> {
    // Maps stored preferences to AppSettings, falling back to defaults for missing or unparseable values.
    override suspend fun emit(value: Preferences) {
            // Every field below is read from this single snapshot, so one AppSettings never mixes
            // values from two different writes.
            val preferences = value
            // Enum fields follow one pattern: trim the value, treat blank as absent, and call
            // valueOf inside runCatching so an unknown name gives null instead of throwing. The
            // match is case-sensitive: " STANDARD_TIME " trims to AlarmMode.STANDARD_TIME, but
            // "standard_time" fails and also ends at the STANDARD_TIME default.
            // manualChronotypeOverride has no fallback and stays null. For repeat days, a missing
            // key becomes "", and splitting that yields one empty entry for parseDayOfWeek.
            // Entries it returns null for are dropped, and repeated days collapse in the Set.
            // alarmTargetTime and the other plain strings are passed through without validation.
            // The optional text fields (sound URI, suggested and target times) turn blank into
            // null but are not trimmed. The epoch-millis fields have no default and stay null
            // until written. The redirect URI default applies only when the key is absent; a
            // stored value always goes through normalisePlatformRedirectUri, whatever that
            // returns.
            val settings = AppSettings(
                chronotypeMode = preferences[SettingsDataStore.CHRONOTYPE_MODE]?.trim()?.takeIf { it.isNotBlank() }?.let { runCatching { ChronotypeMode.valueOf(it) }.getOrNull() } ?: ChronotypeMode.AUTO,
                manualChronotypeOverride = preferences[SettingsDataStore.MANUAL_CHRONOTYPE]?.trim()?.takeIf { it.isNotBlank() }?.let { runCatching { Chronotype.valueOf(it) }.getOrNull() },
                alarmEnabled = preferences[SettingsDataStore.ALARM_ENABLED] ?: false,
                alarmMode = preferences[SettingsDataStore.ALARM_MODE]?.trim()?.takeIf { it.isNotBlank() }?.let { runCatching { AlarmMode.valueOf(it) }.getOrNull() } ?: AlarmMode.STANDARD_TIME,
                alarmBioTimeUpdatePolicy = preferences[SettingsDataStore.ALARM_BIO_TIME_UPDATE_POLICY]?.trim()?.takeIf { it.isNotBlank() }?.let { runCatching { AlarmBioTimeUpdatePolicy.valueOf(it) }.getOrNull() } ?: AlarmBioTimeUpdatePolicy.LOCK_WHEN_SCHEDULED,
                alarmTargetTime = preferences[SettingsDataStore.ALARM_TARGET_TIME] ?: "07:00",
                alarmBestWindowMinutes = preferences[SettingsDataStore.ALARM_WINDOW_MINUTES] ?: 30,
                alarmRepeatDays = (preferences[SettingsDataStore.ALARM_REPEAT_DAYS] ?: "").split(',').mapNotNull { store.parseDayOfWeek(it) }.toSet(),
                alarmSnoozeMinutes = preferences[SettingsDataStore.ALARM_SNOOZE_MINUTES] ?: 10,
                alarmVibrationEnabled = preferences[SettingsDataStore.ALARM_VIBRATION_ENABLED] ?: true,
                alarmOverrideSilentModeEnabled = preferences[SettingsDataStore.ALARM_OVERRIDE_SILENT_MODE_ENABLED] ?: true,
                alarmLastBioTimeOffsetMinutes = preferences[SettingsDataStore.ALARM_LAST_BIO_TIME_OFFSET_MINUTES] ?: 0,
                alarmScheduledEpochMillis = preferences[SettingsDataStore.ALARM_SCHEDULED_EPOCH],
                alarmSoundUri = preferences[SettingsDataStore.ALARM_SOUND_URI]?.takeIf { it.isNotBlank() },
                alarmSoundLabel = preferences[SettingsDataStore.ALARM_SOUND_LABEL] ?: "",
                bedtimeReminderEnabled = preferences[SettingsDataStore.BEDTIME_REMINDER_ENABLED] ?: false,
                bedtimeReminderLeadMinutes = preferences[SettingsDataStore.BEDTIME_REMINDER_LEAD_MINUTES] ?: 30,
                bedtimeReminderRepeatDays = (preferences[SettingsDataStore.BEDTIME_REMINDER_REPEAT_DAYS] ?: "").split(',').mapNotNull { store.parseDayOfWeek(it) }.toSet(),
                bedtimeReminderTone = preferences[SettingsDataStore.BEDTIME_REMINDER_TONE]?.trim()?.takeIf { it.isNotBlank() }?.let { runCatching { BedtimeReminderTone.valueOf(it) }.getOrNull() } ?: BedtimeReminderTone.GENTLE,
                bedtimeReminderScheduledEpochMillis = preferences[SettingsDataStore.BEDTIME_REMINDER_SCHEDULED_EPOCH],
                bedtimeReminderSuggestedTime = preferences[SettingsDataStore.BEDTIME_REMINDER_SUGGESTED_TIME]?.takeIf { it.isNotBlank() },
                rhythmGuidanceRemindersEnabled = preferences[SettingsDataStore.RHYTHM_GUIDANCE_REMINDERS_ENABLED] ?: false,
                rhythmGuidanceLeadMinutes = preferences[SettingsDataStore.RHYTHM_GUIDANCE_LEAD_MINUTES] ?: 10,
                rhythmGuidanceFocusScheduledEpochMillis = preferences[SettingsDataStore.RHYTHM_GUIDANCE_FOCUS_SCHEDULED_EPOCH],
                rhythmGuidanceRestScheduledEpochMillis = preferences[SettingsDataStore.RHYTHM_GUIDANCE_REST_SCHEDULED_EPOCH],
                rhythmGuidanceFocusTargetTime = preferences[SettingsDataStore.RHYTHM_GUIDANCE_FOCUS_TARGET_TIME]?.takeIf { it.isNotBlank() },
                rhythmGuidanceRestTargetTime = preferences[SettingsDataStore.RHYTHM_GUIDANCE_REST_TARGET_TIME]?.takeIf { it.isNotBlank() },
                healthConnectEnabled = preferences[SettingsDataStore.HEALTH_CONNECT_ENABLED] ?: false,
                fitbitEnabled = preferences[SettingsDataStore.FITBIT_ENABLED] ?: false,
                lightSensorEnabled = preferences[SettingsDataStore.LIGHT_SENSOR_ENABLED] ?: true,
                motionSensorEnabled = preferences[SettingsDataStore.MOTION_SENSOR_ENABLED] ?: true,
                lockScreenBioTimeEnabled = preferences[SettingsDataStore.LOCK_SCREEN_BIO_TIME_ENABLED] ?: false,
                lockScreenBioTimePrivacy = preferences[SettingsDataStore.LOCK_SCREEN_BIO_TIME_PRIVACY]?.trim()?.takeIf { it.isNotBlank() }?.let { runCatching { LockScreenBioTimePrivacy.valueOf(it) }.getOrNull() } ?: LockScreenBioTimePrivacy.SHOW_BIO_TIME_ONLY,
                privacyModeEnabled = preferences[SettingsDataStore.PRIVACY_MODE_ENABLED] ?: true,
                language = preferences[SettingsDataStore.LANGUAGE]?.trim()?.takeIf { it.isNotBlank() }?.let { runCatching { LocalisationLanguage.valueOf(it) }.getOrNull() } ?: LocalisationLanguage.ENGLISH,
                themeMode = preferences[SettingsDataStore.THEME_MODE]?.trim()?.takeIf { it.isNotBlank() }?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: ThemeMode.SYSTEM,
                use24HourTime = preferences[SettingsDataStore.USE_24_HOUR] ?: true,
                retentionDays = preferences[SettingsDataStore.RETENTION_DAYS] ?: 30,
                appUpdateAutoCheckEnabled = preferences[SettingsDataStore.APP_UPDATE_AUTO_CHECK_ENABLED] ?: false,
                developerDebugEnabled = preferences[SettingsDataStore.DEVELOPER_DEBUG] ?: false,
                externalBridgeEnabled = preferences[SettingsDataStore.EXTERNAL_BRIDGE_ENABLED] ?: false,
                platformSyncEnabled = preferences[SettingsDataStore.PLATFORM_SYNC_ENABLED] ?: false,
                platformBaseUrl = preferences[SettingsDataStore.PLATFORM_BASE_URL] ?: "",
                platformClientId = preferences[SettingsDataStore.PLATFORM_CLIENT_ID] ?: "",
                platformClientSecret = preferences[SettingsDataStore.PLATFORM_CLIENT_SECRET] ?: "",
                platformRedirectUri = preferences[SettingsDataStore.PLATFORM_REDIRECT_URI]?.let { store.normalisePlatformRedirectUri(it) } ?: "garverex://oauth/crs",
                platformSyncDirection = preferences[SettingsDataStore.PLATFORM_SYNC_DIRECTION]?.trim()?.takeIf { it.isNotBlank() }?.let { runCatching { CrsSyncDirection.valueOf(it) }.getOrNull() } ?: CrsSyncDirection.TWO_WAY,
                platformSyncPreference = preferences[SettingsDataStore.PLATFORM_SYNC_PREFERENCE]?.trim()?.takeIf { it.isNotBlank() }?.let { runCatching { CrsSyncPreference.valueOf(it) }.getOrNull() } ?: CrsSyncPreference.LOCAL_FIRST,
            )
        // This call suspends until the downstream collector has handled the settings, so the
        // upstream flow cannot deliver the next snapshot before then. Any exception thrown
        // downstream propagates out of emit into the upstream collect.
        return collector.emit(settings)
    }
}
