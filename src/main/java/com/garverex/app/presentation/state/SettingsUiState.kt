/*
 * Holds, as one immutable value, the settings and transient status shown on a settings screen:
 * chronotype choice, alarm, bedtime reminder, rhythm guidance reminders, sensor and Health Connect
 * options, lock-screen display, appearance, data retention, app updates and external platform
 * sync. Each property has a default, so SettingsUiState() alone describes a fresh state before
 * anything is loaded, with isLoading set to true. Because it is a data class, a changed state is
 * made with copy, which keeps every other field as it was, and equality compares all fields.
 * Nested states such as HealthConnectSetupState, MotionSensorState, CrsPlatformSyncState and
 * AppUpdateUiState start from their own no-argument constructors.
 */
package com.garverex.app.presentation.state

import com.garverex.app.domain.model.AlarmBioTimeUpdatePolicy
import com.garverex.app.domain.model.AlarmMode
import com.garverex.app.domain.model.BedtimeReminderTone
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.ChronotypeMode
import com.garverex.app.domain.model.CrsPlatformSyncState
import com.garverex.app.domain.model.CrsSyncDirection
import com.garverex.app.domain.model.CrsSyncPreference
import com.garverex.app.domain.model.HealthConnectSetupState
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.LockScreenBioTimePrivacy
import com.garverex.app.domain.model.MotionSensorState
import com.garverex.app.domain.model.ThemeMode
import java.time.DayOfWeek

/**
 * Clock times such as alarmTargetTime are kept as hour-and-minute text, defaulting to 07:00, while
 * durations such as alarmBestWindowMinutes, alarmSnoozeMinutes and the lead times are whole
 * minutes and scheduled moments are epoch milliseconds. Every scheduled moment, suggested or
 * target reminder time and status message defaults to null, and both repeat-day sets start empty,
 * so a fresh state carries no schedule and no message. Sensors, privacy mode, vibration,
 * silent-mode override, 24-hour time and direct app updates default on, while the alarm,
 * reminders, Health Connect and platform sync default off.
 */
data class SettingsUiState(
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
    val alarmStatusMessage: String? = null,
    val bedtimeReminderEnabled: Boolean = false,
    val bedtimeReminderLeadMinutes: Int = 30,
    val bedtimeReminderRepeatDays: Set<DayOfWeek> = emptySet(),
    val bedtimeReminderTone: BedtimeReminderTone = BedtimeReminderTone.GENTLE,
    val bedtimeReminderScheduledEpochMillis: Long? = null,
    val bedtimeReminderSuggestedTime: String? = null,
    val bedtimeReminderStatusMessage: String? = null,
    val rhythmGuidanceRemindersEnabled: Boolean = false,
    val rhythmGuidanceLeadMinutes: Int = 10,
    val rhythmGuidanceFocusScheduledEpochMillis: Long? = null,
    val rhythmGuidanceRestScheduledEpochMillis: Long? = null,
    val rhythmGuidanceFocusTargetTime: String? = null,
    val rhythmGuidanceRestTargetTime: String? = null,
    val rhythmGuidanceStatusMessage: String? = null,
    val healthConnectEnabled: Boolean = false,
    val healthConnectSetupState: HealthConnectSetupState = HealthConnectSetupState(),
    val fitbitEnabled: Boolean = false,
    val lightSensorEnabled: Boolean = true,
    val motionSensorEnabled: Boolean = true,
    val motionSensorState: MotionSensorState = MotionSensorState(),
    val motionPermissionActionInProgress: Boolean = false,
    val motionSensorStatusMessage: String? = null,
    val lockScreenBioTimeEnabled: Boolean = false,
    val lockScreenBioTimePrivacy: LockScreenBioTimePrivacy = LockScreenBioTimePrivacy.SHOW_BIO_TIME_ONLY,
    val lockScreenBioTimeStatusMessage: String? = null,
    val privacyModeEnabled: Boolean = true,
    val language: LocalisationLanguage = LocalisationLanguage.ENGLISH,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val use24HourTime: Boolean = true,
    val retentionDays: Int = 30,
    val showDirectAppUpdates: Boolean = true,
    val appUpdateState: AppUpdateUiState = AppUpdateUiState(),
    val developerDebugEnabled: Boolean = false,
    val externalBridgeEnabled: Boolean = false,
    val platformSyncEnabled: Boolean = false,
    val platformBaseUrl: String = "",
    val platformClientId: String = "",
    val platformClientSecret: String = "",
    val platformRedirectUri: String = "garverex://oauth/crs",
    val platformSyncDirection: CrsSyncDirection = CrsSyncDirection.TWO_WAY,
    val platformSyncPreference: CrsSyncPreference = CrsSyncPreference.LOCAL_FIRST,
    val crsPlatformSyncState: CrsPlatformSyncState = CrsPlatformSyncState(),
    val healthConnectActionInProgress: Boolean = false,
    val healthConnectStatusMessage: String? = null,
    val healthConnectLastActionLabel: String? = null,
    val healthConnectLastActionAtEpochMillis: Long? = null,
    val crsPlatformActionInProgress: Boolean = false,
    val crsPlatformStatusMessage: String? = null,
    val isLoading: Boolean = true,
    val generalStatusMessage: String? = null
)
