package com.garverex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garverex.app.data.repository.GarveRexRepository
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.AppUpdateUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds settings status messages as separate flows, so each section of the screen can show its own
 * most recent message.
 */
class SettingsViewModel(
    private val repository: GarveRexRepository,
) : ViewModel() {
    /**
     * The initial status texts match the "off" or default messages set later, so the screen reads
     * the same before and after a setting is changed back.
     */
    private val _generalStatus = MutableStateFlow("GarveRex is using local data only.")
    private val _appUpdateState = MutableStateFlow(
        AppUpdateUiState(statusMessage = "Automatic GarveRex update checks are off."),
    )
    private val _alarmStatus = MutableStateFlow("Alarm scheduling is idle.")
    private val _bedtimeReminderStatus = MutableStateFlow("Calm bedtime reminders are off.")
    private val _rhythmGuidanceStatus = MutableStateFlow("Gentle focus and rest reminders are off.")
    private val _lockScreenBioTimeStatus = MutableStateFlow("Lock-screen BioTime is on.")

    /*
     * Routes each settings event to the repository update or status change it requires.
     */
    fun onEvent(event: SettingsEvent) {
        // Each event launches its own coroutine in viewModelScope, so writes from different events
        // run independently and are cancelled when the view model is cleared.
        when (event) {
            is SettingsEvent.UpdateChronotypeMode -> {
                viewModelScope.launch { repository.updateChronotypeMode(event.mode) }
            }

            is SettingsEvent.UpdateManualChronotype -> {
                viewModelScope.launch { repository.updateManualChronotype(event.chronotype) }
            }

            is SettingsEvent.UpdateAlarmEnabled -> {
                viewModelScope.launch {
                    // The enabled flag is written before the scheduled time is cleared, so the
                    // alarm is already off when its schedule goes away.
                    repository.updateAlarmEnabled(event.enabled)
                    if (!event.enabled) {
                        // Turning the alarm off also clears the stored scheduled time, so no stale
                        // scheduled epoch stays behind once the alarm is disabled.
                        repository.updateAlarmScheduledEpoch(null)
                        _alarmStatus.value = "Alarm disabled."
                    }
                }
            }

            is SettingsEvent.UpdateAlarmMode -> {
                viewModelScope.launch { repository.updateAlarmMode(event.mode) }
            }

            is SettingsEvent.UpdateAlarmBioTimeUpdatePolicy -> {
                viewModelScope.launch {
                    repository.updateAlarmBioTimeUpdatePolicy(event.policy)
                    // Every policy value has its own message, so adding a policy means adding a
                    // message here for the when to compile.
                    _alarmStatus.value = when (event.policy) {
                        com.garverex.app.domain.model.AlarmBioTimeUpdatePolicy.LOCK_WHEN_SCHEDULED ->
                            "BioTime alarms stay fixed once scheduled."

                        com.garverex.app.domain.model.AlarmBioTimeUpdatePolicy.FOLLOW_LATEST_BIOTIME ->
                            "BioTime alarms can shift with later BioTime updates."
                    }
                }
            }

            is SettingsEvent.UpdateAlarmTargetTime -> {
                viewModelScope.launch { repository.updateAlarmTargetTime(event.value) }
            }

            is SettingsEvent.UpdateAlarmWindowMinutes -> {
                viewModelScope.launch { repository.updateAlarmWindowMinutes(event.minutes) }
            }

            is SettingsEvent.ToggleAlarmRepeatDay -> {
                viewModelScope.launch {
                    // The toggle reads the current UI state, so two quick taps before the
                    // repository write is reflected can both see the same set and one change is
                    // lost.
                    val updatedDays = settingsUiState.value.alarmRepeatDays.let { days ->
                        if (days.contains(event.day)) days - event.day else days + event.day
                    }
                    repository.updateAlarmRepeatDays(updatedDays)
                }
            }

            is SettingsEvent.UpdateAlarmSnoozeMinutes -> {
                viewModelScope.launch { repository.updateAlarmSnoozeMinutes(event.minutes) }
            }

            is SettingsEvent.UpdateAlarmVibrationEnabled -> {
                viewModelScope.launch { repository.updateAlarmVibrationEnabled(event.enabled) }
            }

            is SettingsEvent.UpdateAlarmOverrideSilentModeEnabled -> {
                viewModelScope.launch {
                    repository.updateAlarmOverrideSilentModeEnabled(event.enabled)
                    // The status message is updated only after the repository write finishes, so
                    // it follows what was stored.
                    _alarmStatus.value = if (event.enabled) {
                        "GarveRex alarms can ring even if the phone is in silent mode."
                    } else {
                        "GarveRex alarms will respect the current silent-mode and alarm-volume settings."
                    }
                }
            }

            is SettingsEvent.UpdateBedtimeReminderEnabled -> {
                viewModelScope.launch {
                    repository.updateBedtimeReminderEnabled(event.enabled)
                    _bedtimeReminderStatus.value = if (event.enabled) {
                        "Calm bedtime reminders are on."
                    } else {
                        // The scheduled reminder time is cleared only when reminders are turned
                        // off; turning them on leaves it as it was.
                        repository.updateBedtimeReminderScheduledEpoch(null)
                        "Calm bedtime reminders are off."
                    }
                }
            }

            is SettingsEvent.UpdateBedtimeReminderLeadMinutes -> {
                viewModelScope.launch {
                    repository.updateBedtimeReminderLeadMinutes(event.minutes)
                    _bedtimeReminderStatus.value = "Bedtime reminder lead time updated."
                }
            }

            is SettingsEvent.ToggleBedtimeReminderDay -> {
                viewModelScope.launch {
                    val updatedDays = settingsUiState.value.bedtimeReminderRepeatDays.let { days ->
                        if (days.contains(event.day)) days - event.day else days + event.day
                    }
                    repository.updateBedtimeReminderRepeatDays(updatedDays)
                    // An empty set of days is read as every day, not as no days, so removing the
                    // last selected day still leaves reminders active.
                    _bedtimeReminderStatus.value = if (updatedDays.isEmpty()) {
                        "Bedtime reminders will follow each day."
                    } else {
                        "Bedtime reminder days updated."
                    }
                }
            }

            is SettingsEvent.UpdateBedtimeReminderTone -> {
                viewModelScope.launch {
                    repository.updateBedtimeReminderTone(event.tone)
                    // Every tone has its own message; a new tone needs a branch here for the when
                    // to compile.
                    _bedtimeReminderStatus.value = when (event.tone) {
                        com.garverex.app.domain.model.BedtimeReminderTone.GENTLE ->
                            "Bedtime reminders now use the gentle tone."

                        com.garverex.app.domain.model.BedtimeReminderTone.REFLECTIVE ->
                            "Bedtime reminders now use the reflective tone."

                        com.garverex.app.domain.model.BedtimeReminderTone.MINIMAL ->
                            "Bedtime reminders now use the minimal tone."
                    }
                }
            }

            is SettingsEvent.UpdateRhythmGuidanceRemindersEnabled -> {
                viewModelScope.launch {
                    repository.updateRhythmGuidanceRemindersEnabled(event.enabled)
                    if (event.enabled) {
                        _rhythmGuidanceStatus.value = "Gentle focus and rest reminders are on."
                    } else {
                        // Both the focus and the rest schedule are cleared when guidance is turned
                        // off, so neither kind of reminder keeps a stored time.
                        repository.updateRhythmGuidanceFocusSchedule(null, null)
                        repository.updateRhythmGuidanceRestSchedule(null, null)
                        _rhythmGuidanceStatus.value = "Gentle focus and rest reminders are off."
                    }
                }
            }

            is SettingsEvent.UpdateRhythmGuidanceLeadMinutes -> {
                viewModelScope.launch {
                    repository.updateRhythmGuidanceLeadMinutes(event.minutes)
                    _rhythmGuidanceStatus.value = "Gentle rhythm reminder timing updated."
                }
            }

            is SettingsEvent.UpdateLockScreenBioTimeEnabled -> {
                viewModelScope.launch {
                    repository.updateLockScreenBioTimeEnabled(event.enabled)
                    _lockScreenBioTimeStatus.value = if (event.enabled) {
                        "Lock-screen BioTime is on."
                    } else {
                        "Lock-screen BioTime is off."
                    }
                }
            }

            is SettingsEvent.UpdateLockScreenBioTimePrivacy -> {
                viewModelScope.launch {
                    repository.updateLockScreenBioTimePrivacy(event.privacy)
                    // Every privacy level has its own message; a new level needs a branch here.
                    _lockScreenBioTimeStatus.value = when (event.privacy) {
                        com.garverex.app.domain.model.LockScreenBioTimePrivacy.SHOW_FULL ->
                            "Lock-screen BioTime will show the fuller rhythm summary."

                        com.garverex.app.domain.model.LockScreenBioTimePrivacy.SHOW_BIO_TIME_ONLY ->
                            "Lock-screen BioTime will show the safer BioTime-only view."

                        com.garverex.app.domain.model.LockScreenBioTimePrivacy.HIDE_DETAILS ->
                            "Lock-screen BioTime will hide details until the phone is unlocked."
                    }
                }
            }

            is SettingsEvent.ToggleSource -> {
                viewModelScope.launch { repository.updateSourceEnabled(event.sourceType, event.enabled) }
            }

            is SettingsEvent.UpdatePrivacyMode -> {
                viewModelScope.launch { repository.updatePrivacyMode(event.enabled) }
            }

            is SettingsEvent.UpdateLanguage -> {
                viewModelScope.launch { repository.updateLanguage(event.language) }
            }

            is SettingsEvent.UpdateThemeMode -> {
                viewModelScope.launch { repository.updateThemeMode(event.themeMode) }
            }

            is SettingsEvent.UpdateUse24Hour -> {
                viewModelScope.launch { repository.updateUse24Hour(event.enabled) }
            }

            is SettingsEvent.UpdateRetentionDays -> {
                viewModelScope.launch { repository.updateRetentionDays(event.days) }
            }

            is SettingsEvent.UpdateAppUpdateAutoCheck -> {
                viewModelScope.launch {
                    repository.updateAppUpdateAutoCheckEnabled(event.enabled)
                    if (event.enabled) {
                        // A check is run right away when auto-check is turned on, so the status
                        // reflects a result without waiting for the next automatic check.
                        checkForAppUpdate(silent = true)
                    } else {
                        // Only the status message is replaced; any other fields of the update
                        // state are kept by the copy.
                        _appUpdateState.update { state ->
                            state.copy(statusMessage = "Automatic GarveRex update checks are off.")
                        }
                    }
                }
            }

            is SettingsEvent.ToggleDeveloperDebug -> {
                viewModelScope.launch { repository.updateDeveloperDebug(event.enabled) }
            }

            is SettingsEvent.UpdatePlatformBaseUrl -> {
                viewModelScope.launch { repository.updatePlatformBaseUrl(event.value) }
            }

            is SettingsEvent.UpdatePlatformClientId -> {
                viewModelScope.launch { repository.updatePlatformClientId(event.value) }
            }

            is SettingsEvent.UpdatePlatformClientSecret -> {
                viewModelScope.launch { repository.updatePlatformClientSecret(event.value) }
            }

            is SettingsEvent.UpdatePlatformRedirectUri -> {
                viewModelScope.launch { repository.updatePlatformRedirectUri(event.value) }
            }

            is SettingsEvent.UpdatePlatformSyncDirection -> {
                viewModelScope.launch { repository.updatePlatformSyncDirection(event.direction) }
            }

            is SettingsEvent.UpdatePlatformSyncPreference -> {
                viewModelScope.launch { repository.updatePlatformSyncPreference(event.preference) }
            }

            // These events call helpers directly instead of launching a coroutine here.
            SettingsEvent.RefreshHealthConnect -> refreshHealthConnect()

            SettingsEvent.DisconnectHealthConnect -> disconnectHealthConnect()

            SettingsEvent.SyncCrsPlatformNow -> syncCrsPlatformNow()

            SettingsEvent.DisconnectCrsPlatform -> disconnectCrsPlatform()

            SettingsEvent.ResetLocalData -> viewModelScope.launch {
                repository.resetLocalData()
                // The status is set only after the reset has finished, so the message never shows
                // while the reset is still running.
                _generalStatus.update { "Local data reset." }
            }
        }
    }
}
