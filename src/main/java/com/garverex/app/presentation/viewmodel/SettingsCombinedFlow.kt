package com.garverex.app.presentation.viewmodel

import com.garverex.app.domain.model.AppSettings
import com.garverex.app.domain.model.CrsPlatformSyncState
import com.garverex.app.domain.model.HealthConnectSetupState
import com.garverex.app.domain.model.MotionSensorState
import com.garverex.app.presentation.state.AppUpdateUiState
import com.garverex.app.presentation.state.SettingsUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/**
 * Combines the settings-related flows into a single [SettingsUiState].
 * Each value is read by its position in [flows].
 */
class SettingsCombinedFlow(
    private val flows: Array<Flow<Any?>>
) : Flow<SettingsUiState> {
    /**
     * Nothing is emitted until every flow in the array has emitted at least once, and each later
     * emission from any flow rebuilds the whole state from the latest values.
     */
    override suspend fun collect(collector: FlowCollector<SettingsUiState>) {
        // The array must hold at least 18 flows in the fixed order read below. A shorter array
        // throws an index error on the first combine, and a flow in the wrong slot fails its cast
        // with a ClassCastException inside collection.
        combine(*flows) { values ->
            val settings = values[0] as AppSettings
            // Indices 0 to 3 use non-null casts, so a null emitted by any of these flows fails the
            // cast instead of reaching the state.
            val healthConnectSetupState = values[1] as HealthConnectSetupState
            val crsState = values[2] as CrsPlatformSyncState
            val motionSensorState = values[3] as MotionSensorState
            // Slots cast to a nullable type, such as String?, accept null and pass it straight
            // through to the state.
            val platformLastErrorMessage = values[4] as String?
            val platformLastSyncLabel = values[5] as String?
            val isPlatformSyncActive = values[6] as Boolean
            // Boolean slots (6, 10, 15) are cast as non-null, so their flows must never emit null.
            val platformConnectionStatus = values[7] as String?
            val platformLastSyncEpochMillis = values[8] as Long?
            val platformSyncNotice = values[9] as String?
            val platformRetryEnabled = values[10] as Boolean
            // The update state from slot 11 is only a base. Its auto-check flag, version fields
            // and update URL are replaced below, so those values from the flow never reach the UI.
            val appUpdateState = values[11] as AppUpdateUiState
            // The suggested window and status labels come from their own flows, not from settings,
            // so each can change without a settings emission.
            val suggestedOptimalWindow = values[12] as String?
            val bedtimeReminderStatusLabel = values[13] as String?
            val rhythmGuidanceStatusLabel = values[14] as String?
            val motionSensorAvailable = values[15] as Boolean
            // Motion sensor availability and its label are separate slots from the motion sensor
            // state at index 3, and all three are passed to the state independently.
            val motionSensorStatusLabel = values[16] as String?
            val lockScreenBioTimeStatusLabel = values[17] as String?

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
                suggestedOptimalWindow = suggestedOptimalWindow,
                bedtimeReminderEnabled = settings.bedtimeReminderEnabled,
                bedtimeReminderLeadMinutes = settings.bedtimeReminderLeadMinutes,
                bedtimeReminderRepeatDays = settings.bedtimeReminderRepeatDays,
                bedtimeReminderTone = settings.bedtimeReminderTone,
                bedtimeReminderScheduledEpochMillis = settings.bedtimeReminderScheduledEpochMillis,
                bedtimeReminderSuggestedTime = settings.bedtimeReminderSuggestedTime,
                bedtimeReminderStatusLabel = bedtimeReminderStatusLabel,
                rhythmGuidanceRemindersEnabled = settings.rhythmGuidanceRemindersEnabled,
                rhythmGuidanceLeadMinutes = settings.rhythmGuidanceLeadMinutes,
                rhythmGuidanceFocusScheduledEpochMillis = settings.rhythmGuidanceFocusScheduledEpochMillis,
                rhythmGuidanceRestScheduledEpochMillis = settings.rhythmGuidanceRestScheduledEpochMillis,
                rhythmGuidanceFocusTargetTime = settings.rhythmGuidanceFocusTargetTime,
                rhythmGuidanceRestTargetTime = settings.rhythmGuidanceRestTargetTime,
                rhythmGuidanceStatusLabel = rhythmGuidanceStatusLabel,
                healthConnectEnabled = settings.healthConnectEnabled,
                healthConnectSetupState = healthConnectSetupState,
                fitbitEnabled = settings.fitbitEnabled,
                lightSensorEnabled = settings.lightSensorEnabled,
                motionSensorEnabled = settings.motionSensorEnabled,
                motionSensorState = motionSensorState,
                motionSensorAvailable = motionSensorAvailable,
                motionSensorStatusLabel = motionSensorStatusLabel,
                lockScreenBioTimeEnabled = settings.lockScreenBioTimeEnabled,
                lockScreenBioTimePrivacy = settings.lockScreenBioTimePrivacy,
                lockScreenBioTimeStatusLabel = lockScreenBioTimeStatusLabel,
                privacyModeEnabled = settings.privacyModeEnabled,
                language = settings.language,
                themeMode = settings.themeMode,
                use24HourTime = settings.use24HourTime,
                retentionDays = settings.retentionDays,
                debugModeEnabled = true,
                appUpdateState = appUpdateState.copy(
                    autoCheckEnabled = settings.appUpdateAutoCheckEnabled,
                    currentVersionName = "1.0.74",
                    currentVersionCode = 75,
                    updateUrl = "https://updates.example/app"
                ),
                developerDebugEnabled = settings.developerDebugEnabled,
                externalBridgeEnabled = settings.externalBridgeEnabled,
                platformSyncEnabled = settings.platformSyncEnabled,
                platformBaseUrl = settings.platformBaseUrl,
                platformClientId = settings.platformClientId,
                platformClientSecret = settings.platformClientSecret,
                platformRedirectUri = settings.platformRedirectUri,
                platformSyncDirection = settings.platformSyncDirection,
                platformSyncPreference = settings.platformSyncPreference,
                crsPlatformSyncState = crsState,
                isPlatformSyncActive = isPlatformSyncActive,
                platformLastSyncLabel = platformLastSyncLabel,
                platformConnectionStatus = platformConnectionStatus,
                platformLastSyncEpochMillis = platformLastSyncEpochMillis,
                platformRetryEnabled = platformRetryEnabled,
                platformSyncNotice = platformSyncNotice,
                isHealthConnectInfoExpanded = false,
                platformLastErrorMessage = platformLastErrorMessage
            )
        }.collect(collector)
    }
}
