/*
 * Holds the app's user settings as a single immutable value in which every field has a default, so
 * AppSettings() with no arguments yields the full default configuration. A caller changes a
 * setting by building a new instance with copy; for example, settings.copy(alarmEnabled = true)
 * keeps every other field as it was. Because this is a data class, two instances are equal only
 * when all their fields match, which lets callers detect a real change by comparing the old and
 * new values.
 */
package com.garverex.app.domain.model

import java.time.DayOfWeek

/**
 * Clock times such as alarmTargetTime are kept as text with a default of "07:00", while leads,
 * windows, snooze and retention are whole-minute or whole-day counts. The repeat-day sets start
 * empty. Every epoch-millisecond field and every suggested or target time is nullable and starts
 * as null.
 */
data class AppSettings(
    val chronotypeMode: ChronotypeMode = ChronotypeMode.AUTO,
    val manualChronotypeOverride: Chronotype? = null,
    val alarmEnabled: Boolean = false,
    val alarmMode: AlarmMode = AlarmMode.STANDARD_TIME,
    val alarmBioTimeUpdatePolicy: AlarmBioTimeUpdatePolicy = AlarmBioTimeUpdatePolicy.LOCK_WHEN_SCHEDULED,
    val alarmTargetTime: String = "07:00",
    val alarmBestWindowMinutes: Int = 30,
    val alarmRepeatDays: Set<DayOfWeek> = emptySet(),
    val alarmSnoozeMinutes: Int = 10,
    val alarmVibrationEnabled: Boolean = true,
    val alarmOverrideSilentModeEnabled: Boolean = true,
    val alarmLastBioTimeOffsetMinutes: Int = 0,
    val alarmScheduledEpochMillis: Long? = null,
    val alarmSoundUri: String? = null,
    val alarmSoundLabel: String = "",
    val bedtimeReminderEnabled: Boolean = false,
    val bedtimeReminderLeadMinutes: Int = 30,
    val bedtimeReminderRepeatDays: Set<DayOfWeek> = emptySet(),
    val bedtimeReminderTone: BedtimeReminderTone = BedtimeReminderTone.GENTLE,
    val bedtimeReminderScheduledEpochMillis: Long? = null,
    val bedtimeReminderSuggestedTime: String? = null,
    val rhythmGuidanceRemindersEnabled: Boolean = false,
    val rhythmGuidanceLeadMinutes: Int = 10,
    val rhythmGuidanceFocusScheduledEpochMillis: Long? = null,
    val rhythmGuidanceRestScheduledEpochMillis: Long? = null,
    val rhythmGuidanceFocusTargetTime: String? = null,
    val rhythmGuidanceRestTargetTime: String? = null,
    val healthConnectEnabled: Boolean = false,
    val fitbitEnabled: Boolean = false,
    val lightSensorEnabled: Boolean = true,
    val motionSensorEnabled: Boolean = true,
    val lockScreenBioTimeEnabled: Boolean = false,
    val lockScreenBioTimePrivacy: LockScreenBioTimePrivacy = LockScreenBioTimePrivacy.SHOW_BIO_TIME_ONLY,
    val privacyModeEnabled: Boolean = true,
    val language: LocalisationLanguage = LocalisationLanguage.ENGLISH,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val use24HourTime: Boolean = true,
    val retentionDays: Int = 30,
    val appUpdateAutoCheckEnabled: Boolean = false,
    val developerDebugEnabled: Boolean = false,
    val externalBridgeEnabled: Boolean = false,
    val platformSyncEnabled: Boolean = false,
    val platformBaseUrl: String = "",
    val platformClientId: String = "",
    val platformClientSecret: String = "",
    val platformRedirectUri: String = "garverex://oauth/crs",
    val platformSyncDirection: CrsSyncDirection = CrsSyncDirection.TWO_WAY,
    val platformSyncPreference: CrsSyncPreference = CrsSyncPreference.LOCAL_FIRST
)
