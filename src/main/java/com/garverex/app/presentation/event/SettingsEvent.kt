/*
 * Defines the closed set of actions a settings screen can send. Most cases carry the new value as
 * a payload, while the data objects at the end carry none. Because the interface is sealed, code
 * that handles these events can cover every case in one exhaustive `when`.
 */
package com.garverex.app.presentation.event

import com.garverex.app.domain.model.AlarmBioTimeUpdatePolicy
import com.garverex.app.domain.model.AlarmMode
import com.garverex.app.domain.model.BedtimeReminderTone
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.ChronotypeMode
import com.garverex.app.domain.model.CrsSyncDirection
import com.garverex.app.domain.model.CrsSyncPreference
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.LockScreenBioTimePrivacy
import com.garverex.app.domain.model.ThemeMode
import java.time.DayOfWeek

/**
 * Adding a case here makes every exhaustive `when` over SettingsEvent fail to compile until the
 * new case is handled.
 */
sealed interface SettingsEvent {
    /**
     * Unlike the day toggles, this event carries the target state explicitly, so sending it twice
     * with the same value leaves the result unchanged.
     */
    data class ToggleSource(val sourceType: DataSourceType, val enabled: Boolean) : SettingsEvent
    data class UpdateAlarmEnabled(val enabled: Boolean) : SettingsEvent
    /**
     * The time arrives as a raw string and is not parsed here, so the event type does not enforce
     * its format.
     */
    data class UpdateAlarmTargetTime(val value: String) : SettingsEvent
    /**
     * Only the day is carried, not an on/off flag, so the resulting state depends on the current
     * selection. Sending the same day twice undoes the first toggle.
     */
    data class ToggleAlarmRepeatDay(val day: DayOfWeek) : SettingsEvent
    /**
     * Minute and day counts are plain Ints with no range enforced by the event.
     */
    data class UpdateAlarmWindowMinutes(val minutes: Int) : SettingsEvent
    data class UpdateAlarmSnoozeMinutes(val minutes: Int) : SettingsEvent
    data class UpdateAlarmVibrationEnabled(val enabled: Boolean) : SettingsEvent
    data class UpdateAlarmMode(val mode: AlarmMode) : SettingsEvent
    data class UpdateAlarmBioTimeUpdatePolicy(val policy: AlarmBioTimeUpdatePolicy) : SettingsEvent
    data class UpdateAlarmOverrideSilentModeEnabled(val enabled: Boolean) : SettingsEvent
    data class UpdateThemeMode(val themeMode: ThemeMode) : SettingsEvent
    data class UpdateChronotypeMode(val mode: ChronotypeMode) : SettingsEvent
    /**
     * Null is an allowed payload, so any handler must accept a missing chronotype.
     */
    data class UpdateManualChronotype(val chronotype: Chronotype?) : SettingsEvent
    data class UpdatePrivacyMode(val enabled: Boolean) : SettingsEvent
    data class UpdateUse24Hour(val enabled: Boolean) : SettingsEvent
    data class UpdateLanguage(val language: LocalisationLanguage) : SettingsEvent
    data class UpdateLockScreenBioTimeEnabled(val enabled: Boolean) : SettingsEvent
    data class UpdateLockScreenBioTimePrivacy(val privacy: LockScreenBioTimePrivacy) : SettingsEvent
    data class UpdateBedtimeReminderEnabled(val enabled: Boolean) : SettingsEvent
    data class UpdateBedtimeReminderLeadMinutes(val minutes: Int) : SettingsEvent
    data class UpdateBedtimeReminderTone(val tone: BedtimeReminderTone) : SettingsEvent
    data class ToggleBedtimeReminderDay(val day: DayOfWeek) : SettingsEvent
    data class UpdateRhythmGuidanceRemindersEnabled(val enabled: Boolean) : SettingsEvent
    data class UpdateRhythmGuidanceLeadMinutes(val minutes: Int) : SettingsEvent
    data class UpdateRetentionDays(val days: Int) : SettingsEvent
    data class ToggleDeveloperDebug(val enabled: Boolean) : SettingsEvent
    data class UpdateAppUpdateAutoCheck(val enabled: Boolean) : SettingsEvent
    /**
     * As data objects, these cases have a single instance with structural equality and a readable
     * toString.
     */
    data object RefreshHealthConnect : SettingsEvent
    data object DisconnectHealthConnect : SettingsEvent
    data class UpdatePlatformSyncPreference(val preference: CrsSyncPreference) : SettingsEvent
    data class UpdatePlatformSyncDirection(val direction: CrsSyncDirection) : SettingsEvent
    data object SyncCrsPlatformNow : SettingsEvent
    data object DisconnectCrsPlatform : SettingsEvent
    /**
     * These platform values are raw strings and are not checked or trimmed in this type.
     */
    data class UpdatePlatformClientId(val value: String) : SettingsEvent
    data class UpdatePlatformClientSecret(val value: String) : SettingsEvent
    data class UpdatePlatformBaseUrl(val value: String) : SettingsEvent
    data class UpdatePlatformRedirectUri(val value: String) : SettingsEvent
    data object ResetLocalData : SettingsEvent
}
