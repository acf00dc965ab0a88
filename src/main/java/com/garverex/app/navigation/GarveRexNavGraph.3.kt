package com.garverex.app.navigation

import com.garverex.app.domain.model.AlarmScheduleEstimate
import com.garverex.app.domain.model.AppSettings
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.RhythmGuidanceType
import com.garverex.app.presentation.state.GarveRexUiState
import com.garverex.app.presentation.state.ExportUiState
import com.garverex.app.presentation.state.SettingsUiState
import com.garverex.app.presentation.state.SourceUiState
import com.garverex.app.presentation.state.TrendUiState
import com.garverex.app.util.TimeUtils
import java.time.LocalTime

internal fun buildAlarmPreviewText(
    estimate: AlarmScheduleEstimate,
    language: LocalisationLanguage,
    use24HourTime: Boolean,
): String {
    // Only the local time of the scheduled instant is shown, so the date is dropped even when the
    // alarm falls on a later day.
    val scheduledTime = TimeUtils.formatTime(estimate.scheduledAt.toLocalTime(), use24HourTime)
    val bioTime = TimeUtils.formatTime(estimate.scheduledBioTime, use24HourTime)
    // A window exists only when its start and end differ. If they are equal, the alarm was set for
    // a single chosen time and the text reads as a plain next alarm.
    val hasWindow = estimate.windowStart != estimate.windowEnd
    return when (language) {
        LocalisationLanguage.CZECH ->
            if (hasWindow) "Nejlepší čas probuzení: $scheduledTime  BioTime $bioTime" else "Další budík: $scheduledTime  BioTime $bioTime"
        LocalisationLanguage.SPANISH ->
            if (hasWindow) "Mejor momento para despertar: $scheduledTime  BioTime $bioTime" else "Siguiente alarma: $scheduledTime  BioTime $bioTime"
        LocalisationLanguage.HUNGARIAN ->
            if (hasWindow) "Legjobb ebredesi pont: $scheduledTime  BioTime $bioTime" else "Kovetkezo ebreszto: $scheduledTime  BioTime $bioTime"
        LocalisationLanguage.ENGLISH ->
            if (hasWindow) "Best wake point: $scheduledTime  BioTime $bioTime" else "Next alarm: $scheduledTime  BioTime $bioTime"
    }
}

internal fun buildAlarmWindowText(
    estimate: AlarmScheduleEstimate,
    language: LocalisationLanguage,
    use24HourTime: Boolean,
): String {
    val start = TimeUtils.formatTime(estimate.windowStart.toLocalTime(), use24HourTime)
    val end = TimeUtils.formatTime(estimate.windowEnd.toLocalTime(), use24HourTime)
    // This uses the same equality rule as the preview text, so both lines always agree on whether
    // a window is shown.
    val hasWindow = estimate.windowStart != estimate.windowEnd
    return when (language) {
        LocalisationLanguage.CZECH ->
            if (hasWindow) "Nejlepší okno probuzení: $start - $end" else "Zvolený čas probuzení: $end"
        LocalisationLanguage.SPANISH ->
            if (hasWindow) "Mejor ventana para despertar: $start - $end" else "Hora elegida para despertar: $end"
        LocalisationLanguage.HUNGARIAN ->
            if (hasWindow) "Legjobb ebredesi idoszak: $start - $end" else "Kivalasztott ebredesi ido: $end"
        LocalisationLanguage.ENGLISH ->
            if (hasWindow) "Best wake window: $start - $end" else "Chosen wake time: $end"
    }
}

internal fun defaultAlarmSoundLabel(language: LocalisationLanguage): String =
    when (language) {
        LocalisationLanguage.CZECH -> "Výchozí systémový budík"
        LocalisationLanguage.SPANISH -> "Alarma predeterminada del sistema"
        LocalisationLanguage.HUNGARIAN -> "Alapertelmezett rendszerhang"
        LocalisationLanguage.ENGLISH -> "System default alarm"
    }

// Target wall-clock time for a guidance type and chronotype, shifted back by the BioTime offset.
private fun guidanceTargetTimeFor(
    chronotype: Chronotype,
    bioTimeOffsetMinutes: Int,
    type: RhythmGuidanceType,
): LocalTime {
    // The target times step later by 45 minutes from the MORNING to the EVENING chronotype for
    // REST, and by 30 minutes for FOCUS.
    val wallClockTarget = when (type) {
        RhythmGuidanceType.FOCUS -> when (chronotype) {
            Chronotype.MORNING -> LocalTime.of(9, 30)
            Chronotype.INTERMEDIATE -> LocalTime.of(10, 0)
            Chronotype.EVENING -> LocalTime.of(10, 30)
        }

        RhythmGuidanceType.REST -> when (chronotype) {
            Chronotype.MORNING -> LocalTime.of(19, 45)
            Chronotype.INTERMEDIATE -> LocalTime.of(20, 30)
            Chronotype.EVENING -> LocalTime.of(21, 15)
        }
    }
    // Subtracting the offset converts a BioTime target back to wall-clock time, so a positive
    // offset moves the target earlier. For example, an offset of 30 minutes turns an intermediate
    // FOCUS target of 10:00 into 09:30.
    return TimeUtils.shift(wallClockTarget, -bioTimeOffsetMinutes)
}

/**
 * This maps every settings field one to one, except the sound label and the auto-check flag. A new
 * field on AppSettings must be added here or it will take its default when settings are saved.
 */
private fun SettingsUiState.toAppSettings(): AppSettings =
    AppSettings(
        chronotypeMode = chronotypeMode,
        manualChronotypeOverride = manualChronotypeOverride,
        alarmEnabled = alarmEnabled,
        alarmMode = alarmMode,
        alarmBioTimeUpdatePolicy = alarmBioTimeUpdatePolicy,
        alarmTargetTime = alarmTargetTime,
        alarmBestWindowMinutes = alarmBestWindowMinutes,
        alarmRepeatDays = alarmRepeatDays,
        alarmSnoozeMinutes = alarmSnoozeMinutes,
        alarmVibrationEnabled = alarmVibrationEnabled,
        alarmOverrideSilentModeEnabled = alarmOverrideSilentModeEnabled,
        alarmLastBioTimeOffsetMinutes = alarmLastBioTimeOffsetMinutes,
        alarmScheduledEpochMillis = alarmScheduledEpochMillis,
        alarmSoundUri = alarmSoundUri,
        alarmSoundLabel = alarmSoundLabel.ifBlank { defaultAlarmSoundLabel(language) },
        bedtimeReminderEnabled = bedtimeReminderEnabled,
        bedtimeReminderLeadMinutes = bedtimeReminderLeadMinutes,
        bedtimeReminderRepeatDays = bedtimeReminderRepeatDays,
        bedtimeReminderTone = bedtimeReminderTone,
        bedtimeReminderScheduledEpochMillis = bedtimeReminderScheduledEpochMillis,
        bedtimeReminderSuggestedTime = bedtimeReminderSuggestedTime,
        rhythmGuidanceRemindersEnabled = rhythmGuidanceRemindersEnabled,
        rhythmGuidanceLeadMinutes = rhythmGuidanceLeadMinutes,
        rhythmGuidanceFocusScheduledEpochMillis = rhythmGuidanceFocusScheduledEpochMillis,
        rhythmGuidanceRestScheduledEpochMillis = rhythmGuidanceRestScheduledEpochMillis,
        rhythmGuidanceFocusTargetTime = rhythmGuidanceFocusTargetTime,
        rhythmGuidanceRestTargetTime = rhythmGuidanceRestTargetTime,
        healthConnectEnabled = healthConnectEnabled,
        fitbitEnabled = fitbitEnabled,
        lightSensorEnabled = lightSensorEnabled,
        motionSensorEnabled = motionSensorEnabled,
        lockScreenBioTimeEnabled = lockScreenBioTimeEnabled,
        lockScreenBioTimePrivacy = lockScreenBioTimePrivacy,
        privacyModeEnabled = privacyModeEnabled,
        language = language,
        themeMode = themeMode,
        use24HourTime = use24HourTime,
        retentionDays = retentionDays,
        autoCheckEnabled = appUpdateState.autoCheckEnabled,
        developerDebugEnabled = developerDebugEnabled,
        externalBridgeEnabled = externalBridgeEnabled,
        platformSyncEnabled = platformSyncEnabled,
        platformBaseUrl = platformBaseUrl,
        platformClientId = platformClientId,
        platformClientSecret = platformClientSecret,
        platformRedirectUri = platformRedirectUri,
        platformSyncDirection = platformSyncDirection,
        platformSyncPreference = platformSyncPreference,
    )

/**
 * These helpers read a Compose State's current value. When called during composition, that read
 * subscribes the caller to later changes.
 */
private fun androidx.compose.runtime.State<GarveRexUiState>.readGarveRexUiState(): GarveRexUiState = value

private fun androidx.compose.runtime.State<TrendUiState>.readTrendUiState(): TrendUiState = value

private fun androidx.compose.runtime.State<SourceUiState>.readSourceUiState(): SourceUiState = value

private fun androidx.compose.runtime.State<ExportUiState>.readExportUiState(): ExportUiState = value

private fun androidx.compose.runtime.State<SettingsUiState>.readSettingsUiState(): SettingsUiState = value

private fun androidx.compose.runtime.State<DailyInputs?>.readDailyInputs(): DailyInputs? = value

/**
 * This is null until the navigation back stack has an entry.
 */
private fun androidx.compose.runtime.State<androidx.navigation.NavBackStackEntry?>.readBackStackEntry(): androidx.navigation.NavBackStackEntry? = value
