/*
 * Builds the one settings screen state and turns screen actions into stored settings and short
 * status messages. The repository supplies four settings and source-state flows. The view model
 * keeps fourteen private flows of its own for status text, busy flags, the last Health Connect
 * action and the app-update record. All eighteen are merged into settingsUiState, which the screen
 * collects. Events arrive through onEvent or through the named callbacks the screen calls after
 * scheduling, permission, download or browser steps. Each write runs in its own viewModelScope
 * coroutine and then sets the matching status flow. Several handlers read settingsUiState.value,
 * so they act on whatever snapshot the combined flow last produced.
 */
package com.garverex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garverex.app.BuildConfig
import com.garverex.app.data.repository.GarveRexRepository
import com.garverex.app.domain.model.HealthConnectAction
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.AppUpdateUiState
import com.garverex.app.presentation.state.SettingsUiState
import com.garverex.app.util.DateUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds settings status messages as separate flows, so each section of the screen can show its own
 * most recent message.
 *
 * Holds the status text and busy flags for the settings screen, and stores reminder schedules
 * through the repository.
 */
class SettingsViewModel(
    private val repository: GarveRexRepository
) : ViewModel() {
    /**
     * A null status means there is no message to show. Each status keeps its last value until it
     * is reassigned.
     *
     * The initial status texts match the "off" or default messages set later, so the screen reads
     * the same before and after a setting is changed back.
     */
    private val _generalStatus = MutableStateFlow<String?>("GarveRex is using local data only.")
    /**
     * Stays null until a Health Connect action or refresh runs, so the Health Connect section
     * starts with no message.
     */
    private val _healthConnectStatus = MutableStateFlow<String?>(null)
    /**
     * Set to true when a Health Connect action begins and back to false when it is dispatched,
     * fails or finishes.
     */
    private val _healthConnectActionInProgress = MutableStateFlow(false)
    /**
     * Written together with the timestamp below, and only through markHealthConnectAction, so the
     * label and its time always describe the same action.
     */
    private val _healthConnectLastActionLabel = MutableStateFlow<String?>(null)
    private val _healthConnectLastActionAtEpochMillis = MutableStateFlow<Long?>(null)
    /**
     * Status text for the CRS platform section; both the explicit actions and the silent sync
     * write to it.
     */
    private val _crsPlatformStatus = MutableStateFlow<String?>(null)
    /**
     * Besides driving the busy indicator, this flag makes syncCrsPlatformSilently skip its run
     * while another CRS platform action is under way.
     */
    private val _crsPlatformActionInProgress = MutableStateFlow(false)
    /**
     * The whole app-update record lives in one flow and is changed only through copy, so each
     * callback replaces just the fields it owns. autoCheckEnabled is not kept here, because the
     * combine below overwrites it from the stored settings on every emission.
     */
    private val _appUpdateState = MutableStateFlow(
        AppUpdateUiState(
            currentVersionName = BuildConfig.VERSION_NAME,
            currentVersionCode = BuildConfig.VERSION_CODE,
            sourcePageUrl = "https://vendor.example/garverex",
            statusMessage = "Automatic GarveRex update checks are off."
        )
    )
    /**
     * Alarm, bedtime and rhythm statuses keep their last text until another event or callback
     * replaces it; none of them is cleared on its own.
     */
    private val _alarmStatus = MutableStateFlow<String?>("Alarm scheduling is idle.")
    private val _bedtimeReminderStatus = MutableStateFlow<String?>("Calm bedtime reminders are off.")
    private val _rhythmGuidanceStatus = MutableStateFlow<String?>("Gentle focus and rest reminders are off.")
    /**
     * True from onMotionPermissionStarted until onMotionPermissionResult has refreshed the source
     * statuses.
     */
    private val _motionPermissionActionInProgress = MutableStateFlow(false)
    /**
     * Null until a motion permission request starts, so that section shows no message at first.
     */
    private val _motionSensorStatus = MutableStateFlow<String?>(null)
    private val _lockScreenBioTimeStatus = MutableStateFlow<String?>("Lock-screen BioTime is off.")

    /**
     * Merges four repository flows and fourteen local flows into one state. combine emits only
     * after every input has emitted once; the local flows always hold a value, so the first real
     * state waits on the four repository flows, and until then initialValue is exposed.
     * WhileSubscribed(5_000) keeps the upstream running for five seconds after the last collector
     * leaves, so a short gap such as a configuration change does not restart it. With no collector
     * at all, value stays at the last state or at the default.
     */
    val settingsUiState: StateFlow<SettingsUiState> = combine(
        repository.observeSettings(),
        repository.observeHealthConnectSetupState(),
        repository.observeCrsPlatformSyncState(),
        repository.observeMotionSensorState(),
        _generalStatus,
        _healthConnectStatus,
        _healthConnectActionInProgress,
        _healthConnectLastActionLabel,
        _healthConnectLastActionAtEpochMillis,
        _crsPlatformStatus,
        _crsPlatformActionInProgress,
        _appUpdateState,
        _alarmStatus,
        _bedtimeReminderStatus,
        _rhythmGuidanceStatus,
        _motionPermissionActionInProgress,
        _motionSensorStatus,
        _lockScreenBioTimeStatus
    ) { values ->
        // More than five flows are combined, so the values arrive as one array.
        val settings = values[0] as com.garverex.app.domain.model.AppSettings
        // The indices follow the order of the arguments passed to combine. Inserting a flow shifts
        // every later index: adding one after _generalStatus would put it at 5 and move
        // _healthConnectStatus to 6, and each later cast would read the wrong type.
        val healthConnectSetupState = values[1] as com.garverex.app.domain.model.HealthConnectSetupState
        val platformSyncState = values[2] as com.garverex.app.domain.model.CrsPlatformSyncState
        val motionSensorState = values[3] as com.garverex.app.domain.model.MotionSensorState
        // Repository fields are copied one for one, the local flows fill the message and busy
        // fields, and isLoading is set to false because this lambda only runs once real settings
        // have arrived.
        SettingsUiState(
            chronotypeMode = settings.chronotypeMode,
            manualChronotypeOverride = settings.manualChronotypeOverride,
            alarmEnabled = settings.alarmEnabled,
            alarmMode = settings.alarmMode,
            alarmBioTimeUpdatePolicy = settings.alarmBioTimeUpdatePolicy,
            alarmTargetTime = settings.alarmTargetTime,
            alarmBestWindowMinutes = settings.alarmBestWindowMinutes,
            alarmRepeatDays = settings.alarmRepeatDays,
            alarmSnoozeMinutes = settings.alarmSnoozeMinutes,
            alarmVibrationEnabled = settings.alarmVibrationEnabled,
            alarmOverrideSilentModeEnabled = settings.alarmOverrideSilentModeEnabled,
            alarmLastBioTimeOffsetMinutes = settings.alarmLastBioTimeOffsetMinutes,
            alarmScheduledEpochMillis = settings.alarmScheduledEpochMillis,
            alarmSoundUri = settings.alarmSoundUri,
            alarmSoundLabel = settings.alarmSoundLabel,
            bedtimeReminderEnabled = settings.bedtimeReminderEnabled,
            bedtimeReminderLeadMinutes = settings.bedtimeReminderLeadMinutes,
            bedtimeReminderRepeatDays = settings.bedtimeReminderRepeatDays,
            bedtimeReminderTone = settings.bedtimeReminderTone,
            bedtimeReminderScheduledEpochMillis = settings.bedtimeReminderScheduledEpochMillis,
            bedtimeReminderSuggestedTime = settings.bedtimeReminderSuggestedTime,
            rhythmGuidanceRemindersEnabled = settings.rhythmGuidanceRemindersEnabled,
            rhythmGuidanceLeadMinutes = settings.rhythmGuidanceLeadMinutes,
            rhythmGuidanceFocusScheduledEpochMillis = settings.rhythmGuidanceFocusScheduledEpochMillis,
            rhythmGuidanceRestScheduledEpochMillis = settings.rhythmGuidanceRestScheduledEpochMillis,
            rhythmGuidanceFocusTargetTime = settings.rhythmGuidanceFocusTargetTime,
            rhythmGuidanceRestTargetTime = settings.rhythmGuidanceRestTargetTime,
            healthConnectEnabled = settings.healthConnectEnabled,
            fitbitEnabled = settings.fitbitEnabled,
            lightSensorEnabled = settings.lightSensorEnabled,
            motionSensorEnabled = settings.motionSensorEnabled,
            lockScreenBioTimeEnabled = settings.lockScreenBioTimeEnabled,
            lockScreenBioTimePrivacy = settings.lockScreenBioTimePrivacy,
            privacyModeEnabled = settings.privacyModeEnabled,
            language = settings.language,
            themeMode = settings.themeMode,
            use24HourTime = settings.use24HourTime,
            retentionDays = settings.retentionDays,
            developerDebugEnabled = settings.developerDebugEnabled,
            externalBridgeEnabled = settings.externalBridgeEnabled,
            platformSyncEnabled = settings.platformSyncEnabled,
            platformBaseUrl = settings.platformBaseUrl,
            platformClientId = settings.platformClientId,
            platformClientSecret = settings.platformClientSecret,
            platformRedirectUri = settings.platformRedirectUri,
            platformSyncDirection = settings.platformSyncDirection,
            platformSyncPreference = settings.platformSyncPreference,
            healthConnectSetupState = healthConnectSetupState,
            crsPlatformSyncState = platformSyncState,
            motionSensorState = motionSensorState,
            generalStatusMessage = values[4] as String?,
            healthConnectStatusMessage = values[5] as String?,
            healthConnectActionInProgress = values[6] as Boolean,
            healthConnectLastActionLabel = values[7] as String?,
            healthConnectLastActionAtEpochMillis = values[8] as Long?,
            crsPlatformStatusMessage = values[9] as String?,
            crsPlatformActionInProgress = values[10] as Boolean,
            appUpdateState = (values[11] as AppUpdateUiState).copy(autoCheckEnabled = settings.appUpdateAutoCheckEnabled),
            alarmStatusMessage = values[12] as String?,
            bedtimeReminderStatusMessage = values[13] as String?,
            rhythmGuidanceStatusMessage = values[14] as String?,
            motionPermissionActionInProgress = values[15] as Boolean,
            motionSensorStatusMessage = values[16] as String?,
            lockScreenBioTimeStatusMessage = values[17] as String?,
            isLoading = false
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = SettingsUiState()
    )

    /**
     * Reads the stored setting once at construction. Later changes to automatic checks are handled
     * by the UpdateAppUpdateAutoCheck branch of onEvent, not here.
     */
    init {
        // Runs a silent update check at startup when automatic checks are enabled.
        viewModelScope.launch {
            // first() suspends until the repository emits its first settings value and then stops
            // collecting.
            if (repository.observeSettings().first().appUpdateAutoCheckEnabled) {
                // Because the check is silent, the status keeps its initial automatic-checks-off
                // text until the check's own result or error text replaces it.
                checkForAppUpdate(silent = true)
            }
        }
    }

    /*
     * Routes each settings event to the repository update or status change it requires.
     */
    fun onEvent(event: SettingsEvent) {
        // Every branch that writes settings launches its own coroutine, so onEvent returns before
        // the write completes. The no-payload events are matched as objects rather than with is.
        when (event) {
            is SettingsEvent.UpdateChronotypeMode -> {
                // Pure settings writes like this one set no status message; the screen sees the
                // change only through the repository flow.
                viewModelScope.launch { repository.updateChronotypeMode(event.mode) }
            }

            is SettingsEvent.UpdateManualChronotype -> {
                viewModelScope.launch { repository.updateManualChronotype(event.chronotype) }
            }

            is SettingsEvent.UpdateAlarmEnabled -> {
                viewModelScope.launch {
                    // Enabling only stores the flag; the schedule and its message arrive later
                    // through onAlarmScheduled. Disabling also clears the stored trigger time, so
                    // the screen no longer shows a pending alarm.
                    repository.updateAlarmEnabled(event.enabled)
                    if (!event.enabled) {
                        repository.updateAlarmScheduledEpoch(null)
                        _alarmStatus.value = "Alarm disabled."
                    }
                }
            }

            is SettingsEvent.UpdateAlarmMode -> {
                // Mode changes store the value only and leave the alarm status unchanged.
                viewModelScope.launch { repository.updateAlarmMode(event.mode) }
            }

            is SettingsEvent.UpdateAlarmBioTimeUpdatePolicy -> {
                // The policy is stored before the message is set, so the text never runs ahead of
                // a write that has not completed.
                viewModelScope.launch {
                    repository.updateAlarmBioTimeUpdatePolicy(event.policy)
                    // The when is used as an expression over the enum, so adding a new policy
                    // constant will not compile until it gets a message here.
                    _alarmStatus.value = when (event.policy) {
                        com.garverex.app.domain.model.AlarmBioTimeUpdatePolicy.LOCK_WHEN_SCHEDULED ->
                            "BioTime alarms stay fixed once scheduled."

                        com.garverex.app.domain.model.AlarmBioTimeUpdatePolicy.FOLLOW_LATEST_BIOTIME ->
                            "BioTime alarms can shift with later BioTime updates."
                    }
                }
            }

            is SettingsEvent.UpdateAlarmTargetTime -> {
                // This event path stores the time silently; saveAlarmTargetTime stores the same
                // value and also reports it.
                viewModelScope.launch { repository.updateAlarmTargetTime(event.value) }
            }

            is SettingsEvent.UpdateAlarmWindowMinutes -> {
                // The window length is stored as given, with no range check in this class.
                viewModelScope.launch { repository.updateAlarmWindowMinutes(event.minutes) }
            }

            is SettingsEvent.ToggleAlarmRepeatDay -> {
                viewModelScope.launch {
                    // Membership decides the direction: with days {MON}, toggling MON gives {} and
                    // toggling TUE gives {MON, TUE}. The starting set comes from the current
                    // combined snapshot, not from a fresh repository read.
                    val updatedDays = settingsUiState.value.alarmRepeatDays.let { days ->
                        if (days.contains(event.day)) days - event.day else days + event.day
                    }
                    repository.updateAlarmRepeatDays(updatedDays)
                }
            }

            is SettingsEvent.UpdateAlarmSnoozeMinutes -> {
                // Snooze length is stored as given; any bounds come from the caller or repository.
                viewModelScope.launch { repository.updateAlarmSnoozeMinutes(event.minutes) }
            }

            is SettingsEvent.UpdateAlarmVibrationEnabled -> {
                viewModelScope.launch { repository.updateAlarmVibrationEnabled(event.enabled) }
            }

            is SettingsEvent.UpdateAlarmOverrideSilentModeEnabled -> {
                // The stored flag and the explanatory message are both chosen from event.enabled.
                viewModelScope.launch {
                    repository.updateAlarmOverrideSilentModeEnabled(event.enabled)
                    _alarmStatus.value = if (event.enabled) {
                        "GarveRex alarms can ring even if the phone is in silent mode."
                    } else {
                        "GarveRex alarms will respect the current silent-mode and alarm-volume settings."
                    }
                }
            }

            is SettingsEvent.UpdateBedtimeReminderEnabled -> {
                // Disabling clears the stored reminder trigger time inside the else branch, before
                // the off message is chosen.
                viewModelScope.launch {
                    repository.updateBedtimeReminderEnabled(event.enabled)
                    _bedtimeReminderStatus.value = if (event.enabled) {
                        "Calm bedtime reminders are on."
                    } else {
                        repository.updateBedtimeReminderScheduledEpoch(null)
                        "Calm bedtime reminders are off."
                    }
                }
            }

            is SettingsEvent.UpdateBedtimeReminderLeadMinutes -> {
                // Changing the lead time only stores it and reports it; rescheduling is up to
                // whoever reacts to the stored value.
                viewModelScope.launch {
                    repository.updateBedtimeReminderLeadMinutes(event.minutes)
                    _bedtimeReminderStatus.value = "Bedtime reminder lead time updated."
                }
            }

            is SettingsEvent.ToggleBedtimeReminderDay -> {
                // Same add-or-remove toggle as the alarm days, read from the current snapshot.
                viewModelScope.launch {
                    val updatedDays = settingsUiState.value.bedtimeReminderRepeatDays.let { days ->
                        if (days.contains(event.day)) days - event.day else days + event.day
                    }
                    repository.updateBedtimeReminderRepeatDays(updatedDays)
                    // An empty set is reported as reminders following every day. Toggling FRI off
                    // a set holding only FRI leaves {} and shows that message rather than the
                    // days-updated one.
                    _bedtimeReminderStatus.value = if (updatedDays.isEmpty()) {
                        "Bedtime reminders will follow each day."
                    } else {
                        "Bedtime reminder days updated."
                    }
                }
            }

            is SettingsEvent.UpdateBedtimeReminderTone -> {
                // Each tone has its own message, and the exhaustive when forces a message for any
                // new tone.
                viewModelScope.launch {
                    repository.updateBedtimeReminderTone(event.tone)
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
                // Turning guidance off clears both the focus and the rest schedules, each as a
                // time-and-target pair, before reporting it. Turning it on sets no schedule;
                // onRhythmGuidanceScheduled does that later.
                viewModelScope.launch {
                    repository.updateRhythmGuidanceRemindersEnabled(event.enabled)
                    if (event.enabled) {
                        _rhythmGuidanceStatus.value = "Gentle focus and rest reminders are on."
                    } else {
                        repository.updateRhythmGuidanceFocusSchedule(null, null)
                        repository.updateRhythmGuidanceRestSchedule(null, null)
                        _rhythmGuidanceStatus.value = "Gentle focus and rest reminders are off."
                    }
                }
            }

            is SettingsEvent.UpdateRhythmGuidanceLeadMinutes -> {
                // The lead time is stored, then a fixed message is shown whatever the value.
                viewModelScope.launch {
                    repository.updateRhythmGuidanceLeadMinutes(event.minutes)
                    _rhythmGuidanceStatus.value = "Gentle rhythm reminder timing updated."
                }
            }

            is SettingsEvent.UpdateLockScreenBioTimeEnabled -> {
                // The status text is chosen from the requested flag, not read back from the stored
                // settings.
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
                // Each of the three privacy levels maps to its own message; the when is exhaustive
                // over the enum.
                viewModelScope.launch {
                    repository.updateLockScreenBioTimePrivacy(event.privacy)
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
                // One event type covers every data source, passing the source type and flag
                // straight to the repository.
                viewModelScope.launch { repository.updateSourceEnabled(event.sourceType, event.enabled) }
            }

            is SettingsEvent.UpdatePrivacyMode -> {
                // Privacy mode, language, theme, clock format and retention are stored with no
                // status message.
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
                // The retention value is stored as given, with no check in this class.
                viewModelScope.launch { repository.updateRetentionDays(event.days) }
            }

            is SettingsEvent.UpdateAppUpdateAutoCheck -> {
                // Enabling runs a silent check at once, so the current status stays until the
                // result arrives. Disabling puts back the same off message the flow starts with.
                viewModelScope.launch {
                    repository.updateAppUpdateAutoCheckEnabled(event.enabled)
                    if (event.enabled) {
                        checkForAppUpdate(silent = true)
                    } else {
                        _appUpdateState.update { state ->
                            state.copy(statusMessage = "Automatic GarveRex update checks are off.")
                        }
                    }
                }
            }

            is SettingsEvent.ToggleDeveloperDebug -> {
                // Developer debug is stored only; nothing else in this class reads it.
                viewModelScope.launch { repository.updateDeveloperDebug(event.enabled) }
            }

            is SettingsEvent.UpdatePlatformBaseUrl -> {
                // These four fields are stored one at a time as the user edits them;
                // persistCrsPlatformSettings writes all four together and also refreshes source
                // statuses.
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
                // Sync direction and preference are stored only; syncCrsPlatformSilently checks
                // platformSyncEnabled, not these values.
                viewModelScope.launch { repository.updatePlatformSyncDirection(event.direction) }
            }

            is SettingsEvent.UpdatePlatformSyncPreference -> {
                viewModelScope.launch { repository.updatePlatformSyncPreference(event.preference) }
            }

            // Delegates to the public refresh, which also records the action label and time.
            SettingsEvent.RefreshHealthConnect -> refreshHealthConnect()

            SettingsEvent.DisconnectHealthConnect -> disconnectHealthConnect()

            SettingsEvent.SyncCrsPlatformNow -> syncCrsPlatformNow()

            SettingsEvent.DisconnectCrsPlatform -> disconnectCrsPlatform()

            // Reset is handled inline and reported in the general status, the only place this
            // class changes that message.
            SettingsEvent.ResetLocalData -> viewModelScope.launch {
                repository.resetLocalData()
                // The lambda ignores the previous value, so this has the same effect as assigning
                // the message.
                _generalStatus.update { "Local data reset." }
            }
        }
    }

    /**
     * Marks the check as running, asks the repository with the installed build's version, then
     * copies either the result fields or an error message into the update record. Both branches
     * clear isChecking.
     */
    fun checkForAppUpdate(silent: Boolean = false) {
        viewModelScope.launch {
            _appUpdateState.update {
                it.copy(
                    isChecking = true,
                    // A silent check keeps whatever status is currently shown.
                    statusMessage = if (silent) {
                        // A silent check keeps the visible message, for example the
                        // automatic-checks-off text, until the result replaces it.
                        it.statusMessage
                    } else {
                        "Checking the GarveRex update page..."
                    },
                )
            }
            // The installed build's code and name are compared against the update page.
            repository.checkForAppUpdate(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
                .onSuccess { result ->
                    _appUpdateState.update {
                        // On success every latest-version field is replaced, and the status
                        // becomes the repository's own detail text.
                        it.copy(
                            isChecking = false,
                            latestVersionName = result.latestVersionName,
                            latestVersionCode = result.latestVersionCode,
                            sourcePageUrl = result.sourcePageUrl,
                            downloadUrl = result.downloadUrl,
                            releaseNotes = result.releaseNotes,
                            updateAvailable = result.updateAvailable,
                            lastCheckedEpochMillis = result.checkedAtEpochMillis,
                            statusMessage = result.detail,
                        )
                    }
                }
                .onFailure { error ->
                    _appUpdateState.update {
                        // On failure the earlier latest-version fields are kept, the check time
                        // comes from the device clock, and the error's message is shown when it
                        // has one.
                        it.copy(
                            isChecking = false,
                            lastCheckedEpochMillis = System.currentTimeMillis(),
                            statusMessage = error.message ?: "GarveRex could not check for updates.",
                        )
                    }
                }
        }
    }

    /**
     * Status-only setters: they change no download fields and write nothing to the repository.
     */
    fun onOpenAppUpdateDownload() {
        _appUpdateState.update {
            it.copy(statusMessage = "Preparing the GarveRex update...")
        }
    }

    fun onOpenAppUpdatePage() {
        _appUpdateState.update {
            it.copy(statusMessage = "Opening the GarveRex update page...")
        }
    }

    /**
     * Lets the screen show any message of its own in the update section.
     */
    fun showAppUpdateStatus(message: String) {
        _appUpdateState.update {
            it.copy(statusMessage = message)
        }
    }

    /**
     * A new download starts with unknown progress, shown as null, and clears any earlier ready
     * flag, so an older downloaded file is no longer offered.
     */
    fun onAppUpdateDownloadStarted(downloadId: Long) {
        _appUpdateState.update {
            it.copy(
                isDownloading = true,
                activeDownloadId = downloadId,
                downloadProgressPercent = null,
                downloadedApkReady = false,
                statusMessage = "Downloading the GarveRex update inside the app...",
            )
        }
    }

    /**
     * progressPercent may be null when the size is unknown; the detail text is shown as given.
     */
    fun onAppUpdateDownloadProgress(progressPercent: Int?, detail: String) {
        _appUpdateState.update {
            it.copy(
                isDownloading = true,
                downloadProgressPercent = progressPercent,
                statusMessage = detail,
            )
        }
    }

    /**
     * Forces progress to 100 and marks the file ready, whatever the last progress report said.
     */
    fun onAppUpdateDownloadReady(downloadId: Long) {
        _appUpdateState.update {
            it.copy(
                isDownloading = false,
                downloadProgressPercent = 100,
                activeDownloadId = downloadId,
                downloadedApkReady = true,
                statusMessage = "GarveRex update downloaded. Opening Android installer...",
            )
        }
    }

    /**
     * Clears progress but keeps activeDownloadId and downloadedApkReady as they were.
     */
    fun onAppUpdateDownloadFailed(message: String) {
        _appUpdateState.update {
            it.copy(
                isDownloading = false,
                downloadProgressPercent = null,
                statusMessage = message,
            )
        }
    }

    /**
     * Keeps downloadedApkReady true, so the downloaded file stays marked as ready after the
     * installer opens.
     */
    fun onAppUpdateInstallerOpened() {
        _appUpdateState.update {
            it.copy(
                isDownloading = false,
                downloadedApkReady = true,
                statusMessage = "Android installer opened for the downloaded GarveRex update.",
            )
        }
    }

    /**
     * A suspend function, so the caller waits for the write; if the write throws, the status is
     * not changed.
     */
    suspend fun saveAlarmTargetTime(targetTime: String) {
        repository.updateAlarmTargetTime(targetTime)
        _alarmStatus.value = "Alarm time saved."
    }

    suspend fun saveAlarmSound(toneUri: String?, toneTitle: String?) {
        repository.updateAlarmSound(toneUri, toneTitle)
        // A null or blank URI counts as the system default sound; the title is stored as given.
        _alarmStatus.value = if (toneUri.isNullOrBlank()) {
            "GarveRex alarm sound set to the system default."
        } else {
            "Alarm sound saved."
        }
    }

    /**
     * Stores the offset, then the trigger time, then forces the alarm on, and only after all three
     * builds the message from the trigger time.
     */
    fun onAlarmScheduled(triggerEpochMillis: Long, bioTimeOffsetMinutes: Int) {
        viewModelScope.launch {
            repository.updateAlarmLastBioTimeOffsetMinutes(bioTimeOffsetMinutes)
            repository.updateAlarmScheduledEpoch(triggerEpochMillis)
            repository.updateAlarmEnabled(true)
            _alarmStatus.value = "Next GarveRex alarm scheduled for ${DateUtils.formatEpoch(triggerEpochMillis)}."
        }
    }

    /**
     * Clears only the trigger time; alarmEnabled keeps its stored value.
     */
    fun onAlarmCancelled() {
        viewModelScope.launch {
            repository.updateAlarmScheduledEpoch(null)
            _alarmStatus.value = "Scheduled alarm cancelled."
        }
    }

    /**
     * Failure and reschedule callbacks only change the message and write nothing to the
     * repository.
     */
    fun onAlarmFailed(message: String) {
        _alarmStatus.value = message
    }

    /**
     * The new trigger time is formatted into the message but not stored here.
     */
    fun onAlarmAutoRescheduled(triggerEpochMillis: Long) {
        _alarmStatus.value = "BioTime alarm updated to stay aligned with the latest estimate. Next alarm: ${DateUtils.formatEpoch(triggerEpochMillis)}."
    }

    fun onAlarmAutoRescheduleSkipped() {
        _alarmStatus.value = "BioTime changed too close to the scheduled alarm, so GarveRex kept the existing wake time to avoid missing it."
    }

    /**
     * Stores the suggested bedtime before the trigger time, then reports the trigger time.
     */
    fun onBedtimeReminderScheduled(triggerEpochMillis: Long, suggestedTime: String) {
        viewModelScope.launch {
            repository.updateBedtimeReminderSuggestedTime(suggestedTime)
            repository.updateBedtimeReminderScheduledEpoch(triggerEpochMillis)
            _bedtimeReminderStatus.value = "Calm bedtime reminder scheduled for ${DateUtils.formatEpoch(triggerEpochMillis)}."
        }
    }

    /**
     * Clears the trigger time but leaves bedtimeReminderEnabled unchanged.
     */
    fun onBedtimeReminderCancelled() {
        viewModelScope.launch {
            repository.updateBedtimeReminderScheduledEpoch(null)
            _bedtimeReminderStatus.value = "Calm bedtime reminder cancelled."
        }
    }

    /**
     * Reports the permission outcome only; a denial does not turn the reminder setting off.
     */
    fun onBedtimeReminderPermissionResult(granted: Boolean) {
        _bedtimeReminderStatus.value = if (granted) {
            "Notification permission granted. GarveRex can send calm bedtime reminders."
        } else {
            "Notification permission was not granted. Bedtime reminders stay on, but Android may block them."
        }
    }

    fun onBedtimeReminderFailed(message: String) {
        _bedtimeReminderStatus.value = message
    }

    /**
     * Stores the focus and rest schedules as time-and-target pairs, then names both trigger times
     * in one message.
     */
    fun onRhythmGuidanceScheduled(
        focusEpochMillis: Long,
        focusTargetTime: String,
        restEpochMillis: Long,
        restTargetTime: String,
    ) {
        viewModelScope.launch {
            repository.updateRhythmGuidanceFocusSchedule(focusEpochMillis, focusTargetTime)
            repository.updateRhythmGuidanceRestSchedule(restEpochMillis, restTargetTime)
            _rhythmGuidanceStatus.value =
                "Gentle focus and rest reminders scheduled for ${DateUtils.formatEpoch(focusEpochMillis)} and ${DateUtils.formatEpoch(restEpochMillis)}."
        }
    }

    /**
     * Clears both schedules with null pairs, the same writes the disable branch of onEvent makes.
     */
    fun onRhythmGuidanceCancelled() {
        viewModelScope.launch {
            repository.updateRhythmGuidanceFocusSchedule(null, null)
            repository.updateRhythmGuidanceRestSchedule(null, null)
            _rhythmGuidanceStatus.value = "Gentle focus and rest reminders cancelled."
        }
    }

    fun onRhythmGuidanceFailed(message: String) {
        _rhythmGuidanceStatus.value = message
    }

    /**
     * Message only; the lock-screen setting is left as it is whatever the result.
     */
    fun onLockScreenBioTimePermissionResult(granted: Boolean) {
        _lockScreenBioTimeStatus.value = if (granted) {
            "Notification permission granted. BioTime can appear on the lock screen."
        } else {
            "Notification permission was not granted. Android may hide the BioTime lock-screen notification."
        }
    }

    fun showLockScreenBioTimeStatus(message: String) {
        _lockScreenBioTimeStatus.value = message
    }

    /**
     * Sets the busy flag and a progress message before the system permission prompt is shown.
     */
    fun onMotionPermissionStarted() {
        _motionPermissionActionInProgress.value = true
        _motionSensorStatus.value = "Requesting activity permission for step-based motion timing..."
    }

    /**
     * The busy flag is cleared only after refreshSourceStatuses returns, so the indicator covers
     * the refresh as well as the prompt.
     */
    fun onMotionPermissionResult(granted: Boolean) {
        viewModelScope.launch {
            repository.refreshSourceStatuses()
            _motionPermissionActionInProgress.value = false
            _motionSensorStatus.value = if (granted) {
                "Activity permission granted. GarveRex can use supported step sensors."
            } else {
                "Activity permission was not granted. GarveRex will keep using accelerometer-based motion timing when possible."
            }
        }
    }

    /**
     * Records the action, shows progress, refreshes source statuses, then reports completion. The
     * completion message is set whenever the refresh returns; its result is not inspected here.
     */
    fun refreshHealthConnect() {
        viewModelScope.launch {
            markHealthConnectAction("Refresh data")
            _healthConnectActionInProgress.value = true
            _healthConnectStatus.value = "Refreshing Health Connect..."
            repository.refreshSourceStatuses()
            _healthConnectActionInProgress.value = false
            _healthConnectStatus.value = "Health Connect refresh completed."
        }
    }

    /** Call when user initiates a Health Connect action from the UI. */
    fun onHealthConnectActionStarted(action: HealthConnectAction) {
        // The label and the status are chosen from the same action by two exhaustive whens, so a
        // new action needs an entry in both.
        _healthConnectActionInProgress.value = true
        markHealthConnectAction(
            when (action) {
                HealthConnectAction.OPEN_PROVIDER_SETUP -> "Open provider"
                HealthConnectAction.OPEN_APP_ACCESS -> "Open app access"
                HealthConnectAction.REQUEST_PERMISSIONS -> "Request permissions"
                HealthConnectAction.REFRESH -> "Refresh data"
                HealthConnectAction.NONE -> "Prepare action"
            }
        )
        _healthConnectStatus.value = when (action) {
            HealthConnectAction.OPEN_PROVIDER_SETUP -> "Opening Health Connect..."
            HealthConnectAction.OPEN_APP_ACCESS -> "Opening GarveRex access inside Health Connect..."
            HealthConnectAction.REQUEST_PERMISSIONS -> "Requesting Health Connect permissions..."
            HealthConnectAction.REFRESH -> "Refreshing Health Connect..."
            HealthConnectAction.NONE -> "Preparing Health Connect..."
        }
    }

    /** Call when a Health Connect action has been dispatched. */
    fun onHealthConnectActionDispatched(action: HealthConnectAction) {
        // Records a past-tense label and clears the busy flag. NONE sets the status to null, which
        // removes the Health Connect message.
        markHealthConnectAction(
            when (action) {
                HealthConnectAction.OPEN_PROVIDER_SETUP -> "Opened provider setup"
                HealthConnectAction.OPEN_APP_ACCESS -> "Opened app access"
                HealthConnectAction.REQUEST_PERMISSIONS -> "Launched permission request"
                HealthConnectAction.REFRESH -> "Requested refresh"
                HealthConnectAction.NONE -> "Prepared action"
            }
        )
        _healthConnectActionInProgress.value = false
        _healthConnectStatus.value = when (action) {
            HealthConnectAction.OPEN_PROVIDER_SETUP -> "Health Connect access screen requested."
            HealthConnectAction.OPEN_APP_ACCESS -> "Health Connect app access screen requested."
            HealthConnectAction.REQUEST_PERMISSIONS -> "Health Connect permission request was launched. If no screen appeared, use Open Health Connect access."
            HealthConnectAction.REFRESH -> "Health Connect refresh requested."
            HealthConnectAction.NONE -> null
        }
    }

    /** Call when Health Connect action fails. */
    fun onHealthConnectActionFailed(message: String) {
        // The label stays fixed while the caller's text becomes the status.
        markHealthConnectAction("Health Connect action failed")
        _healthConnectActionInProgress.value = false
        _healthConnectStatus.value = message
    }

    /** Call when Health Connect permission request result comes back. */
    fun onHealthConnectPermissionsResult(grantedPermissions: Set<String>) {
        // Refreshes source statuses first, then compares the granted set with the required set
        // from the current snapshot. With required {A, B}: granted {A, B} is reported as updated,
        // {A} as partial, and {} as not granted. If the required set is empty, containsAll is
        // true, so even an empty grant is reported as updated.
        viewModelScope.launch {
            markHealthConnectAction("Permissions result received")
            repository.refreshSourceStatuses()
            _healthConnectActionInProgress.value = false
            _healthConnectStatus.value = when {
                grantedPermissions.containsAll(settingsUiState.value.healthConnectSetupState.requiredPermissions) ->
                    "Health Connect permissions updated."

                grantedPermissions.isNotEmpty() ->
                    "Health Connect is using the permissions granted so far."

                else ->
                    "Health Connect permissions were not granted."
            }
        }
    }

    /**
     * Wraps the repository call with the busy flag and a status message, then returns the
     * repository's Result to the caller unchanged. A failure without a message falls back to fixed
     * text.
     */
    suspend fun prepareCrsPlatformConnection(): Result<String> {
        _crsPlatformActionInProgress.value = true
        _crsPlatformStatus.value = "Preparing CRS platform connection..."
        val result = repository.prepareCrsPlatformConnection()
        _crsPlatformActionInProgress.value = false
        _crsPlatformStatus.value = if (result.isSuccess) {
            "CRS platform authorization is ready. Finish approval in your browser."
        } else {
            result.exceptionOrNull()?.message ?: "CRS platform connection could not be prepared."
        }
        return result
    }

    /**
     * Saves the four fields and reports the outcome without touching the busy flag. runCatching
     * turns any exception from the writes into a failed Result and a status message.
     */
    suspend fun saveCrsPlatformDraft(
        baseUrl: String,
        clientId: String,
        clientSecret: String,
        redirectUri: String
    ): Result<Unit> {
        return runCatching {
            persistCrsPlatformSettings(
                baseUrl = baseUrl,
                clientId = clientId,
                clientSecret = clientSecret,
                redirectUri = redirectUri
            )
            _crsPlatformStatus.value = "CRS platform details saved."
        }.onFailure { error ->
            _crsPlatformStatus.value = error.message ?: "CRS platform details could not be saved."
        }
    }

    /**
     * Saves the fields, then prepares the connection, inside one runCatching. The status moves
     * from saving to preparing as each step starts.
     */
    suspend fun prepareCrsPlatformConnection(
        baseUrl: String,
        clientId: String,
        clientSecret: String,
        redirectUri: String
    ): Result<String> {
        _crsPlatformActionInProgress.value = true
        _crsPlatformStatus.value = "Saving CRS platform details..."

        val result = runCatching {
            persistCrsPlatformSettings(
                baseUrl = baseUrl,
                clientId = clientId,
                clientSecret = clientSecret,
                redirectUri = redirectUri
            )
            _crsPlatformStatus.value = "Preparing CRS platform connection..."
            // getOrThrow turns a failed repository Result into an exception, so one runCatching
            // covers both the save and the prepare step.
            repository.prepareCrsPlatformConnection().getOrThrow()
        }

        // The busy flag is cleared on both paths, once in onFailure and once in the isSuccess
        // check below.
        result.onSuccess {
            _crsPlatformStatus.value = "CRS platform authorization is ready. Finish approval in your browser."
        }.onFailure { error ->
            _crsPlatformActionInProgress.value = false
            _crsPlatformStatus.value = error.message ?: "CRS platform connection could not be prepared."
        }

        if (result.isSuccess) {
            _crsPlatformActionInProgress.value = false
        }

        return result
    }

    /**
     * Shows the normalised form of the redirect value, so the user sees the exact string to
     * register.
     */
    fun onCrsPlatformBrowserOpened(redirectUri: String) {
        val effectiveRedirect = normaliseRedirectUri(redirectUri)
        _crsPlatformStatus.value =
            "Browser opened. GarveRex requested redirect $effectiveRedirect. If CRS says Invalid URI, register this exact value in the portal client."
    }

    /**
     * Clears the busy flag and shows the caller's message as it is.
     */
    fun onCrsPlatformActionFailed(message: String) {
        _crsPlatformActionInProgress.value = false
        _crsPlatformStatus.value = message
    }

    /**
     * Records the action, shows progress, then reports the outcome. A failure shows a fixed text
     * about completing permission revocation in Health Connect; the error's own message is not
     * used.
     */
    private fun disconnectHealthConnect() {
        viewModelScope.launch {
            markHealthConnectAction("Disconnect Health Connect")
            _healthConnectActionInProgress.value = true
            _healthConnectStatus.value = "Disconnecting Health Connect..."
            val result = repository.disconnectHealthConnect()
            _healthConnectActionInProgress.value = false
            _healthConnectStatus.value = if (result.isSuccess) {
                "Health Connect disconnected."
            } else {
                "GarveRex disabled Health Connect locally, but permission revocation may still need to be completed in Health Connect."
            }
        }
    }

    /**
     * Busy flag and progress message around the repository sync; fold picks the success text or
     * the error's message.
     */
    private fun syncCrsPlatformNow() {
        viewModelScope.launch {
            _crsPlatformActionInProgress.value = true
            _crsPlatformStatus.value = "Syncing with CRS platform..."
            val result = repository.syncCrsPlatformNow()
            _crsPlatformActionInProgress.value = false
            _crsPlatformStatus.value = result.fold(
                onSuccess = { "CRS platform sync completed." },
                onFailure = { it.message ?: "CRS platform sync failed." }
            )
        }
    }

    /**
     * Same pattern as the sync above, using the repository disconnect call.
     */
    private fun disconnectCrsPlatform() {
        viewModelScope.launch {
            _crsPlatformActionInProgress.value = true
            _crsPlatformStatus.value = "Disconnecting CRS platform..."
            val result = repository.disconnectCrsPlatform()
            _crsPlatformActionInProgress.value = false
            _crsPlatformStatus.value = result.fold(
                onSuccess = { "CRS platform disconnected locally." },
                onFailure = { it.message ?: "CRS platform disconnect failed." }
            )
        }
    }

    /**
     * A background sync that never sets the busy flag and never posts a success message; only a
     * failure changes the status.
     */
    fun syncCrsPlatformSilently() {
        viewModelScope.launch {
            // Returns early while a user-started CRS platform action holds the busy flag.
            if (_crsPlatformActionInProgress.value) return@launch
            val state = settingsUiState.value
            // Only sync when enabled, connected and no authorisation is pending.
            if (!state.platformSyncEnabled ||
                !state.crsPlatformSyncState.connected ||
                state.crsPlatformSyncState.pendingAuthState != null
            ) {
                return@launch
            }
            // Only an exception from the Result is reported; a successful sync leaves the current
            // status untouched.
            val result = repository.syncCrsPlatformNow()
            result.exceptionOrNull()?.let {
                _crsPlatformStatus.value = it.message ?: "Automatic CRS platform sync failed."
            }
        }
    }

    /**
     * Label and time are always written together, and the time comes from the device clock.
     */
    private fun markHealthConnectAction(actionLabel: String) {
        _healthConnectLastActionLabel.value = actionLabel
        _healthConnectLastActionAtEpochMillis.value = System.currentTimeMillis()
    }

    /**
     * Writes the four fields in order, then refreshes source statuses. If a write throws, the
     * later writes and the refresh do not run and the exception goes to the caller.
     */
    private suspend fun persistCrsPlatformSettings(
        baseUrl: String,
        clientId: String,
        clientSecret: String,
        redirectUri: String
    ) {
        repository.updatePlatformBaseUrl(baseUrl)
        repository.updatePlatformClientId(clientId)
        repository.updatePlatformClientSecret(clientSecret)
        repository.updatePlatformRedirectUri(redirectUri)
        repository.refreshSourceStatuses()
    }

    // Drops query and fragment; known app callback URIs are kept as they are,
    // anything else loses its trailing slashes. Blank input falls back to the default.
    private fun normaliseRedirectUri(raw: String): String {
        // Trims the input, cuts it at the first ? and then at the first #, and trims again. For
        // example, " a/b//?q=1#f " becomes a/b//, which the last step below reduces to a/b.
        val cleaned = raw
            .trim()
            .substringBefore('?')
            .substringBefore('#')
            .trim()
        // Input that is blank, or holds only a query or fragment, falls back to the app's own
        // callback value.
        if (cleaned.isBlank()) return "garverex://oauth/crs"
        // Values equal to the app's callback value, or starting with it plus a slash, are matched
        // ignoring case and returned as the user typed them, trailing slash included.
        if (
            cleaned.equals("garverex://oauth/crs/auth", ignoreCase = true) ||
            cleaned.startsWith("garverex://oauth/crs/", ignoreCase = true) ||
            cleaned.equals("garverex://oauth/crs", ignoreCase = true)
        ) {
            return cleaned
        }
        // Any other value loses all trailing slashes, so a/b// becomes a/b.
        return cleaned.trimEnd('/')
    }
}
