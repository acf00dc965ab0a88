/*
 * Builds the settings alarm card as one column in three parts split by dividers: the wake alarm,
 * the bedtime reminder, and the focus and rest reminders. Each choice row pairs a fixed option
 * list with an index, and taps send SettingsEvents through onEvent, either inline or through
 * handler objects built from it. Labels come either from LocalStrings or from the AlarmCopy that
 * alarmCopy picks for the same language. The wake target time lives in a local draft that the text
 * field and the preset dropdown edit and that the schedule action receives.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.TextStyle
import java.util.Locale

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.domain.model.AlarmBioTimeUpdatePolicy
import com.garverex.app.domain.model.AlarmMode
import com.garverex.app.domain.model.BedtimeReminderTone
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.navigation.defaultAlarmSoundLabel
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState
import com.garverex.app.ui.localisation.LocalStrings

/**
 * The alarm card: the smart wake alarm with its sound, previews and schedule buttons, then the
 * bedtime reminder and the focus/rest reminders. Settings go out as SettingsEvents; the schedule,
 * cancel, sound and target-time actions go to the caller's callbacks.
 */
@Composable
internal fun AlarmSetupCard(
    uiState: SettingsUiState,
    onEvent: (SettingsEvent) -> Unit,
    onAlarmEnabledChange: (Boolean) -> Unit,
    alarmPreviewText: String?,
    alarmWindowText: String?,
    bedtimeSuggestionText: String,
    bedtimeReminderPreviewText: String?,
    focusReminderPreviewText: String?,
    restReminderPreviewText: String?,
    onPickAlarmSound: () -> Unit,
    onUseDefaultAlarmSound: () -> Unit,
    onSaveAlarmTargetTime: (String) -> Unit,
    onScheduleAlarm: (String) -> Unit,
    onCancelAlarm: () -> Unit
) {
    val strings = LocalStrings.current
    // One language value drives both the LocalStrings lookups and AlarmCopy, so every label on the
    // card switches language together.
    val language = uiState.language
    val copy = alarmCopy(language)
    // Whether the wake target dropdown is open. It is held with remember, not rememberSaveable, so
    // it starts closed and returns to closed if the composition is recreated.
    val wakeTargetExpanded = remember { mutableStateOf(false) }
    // Keyed on the stored target time. Typing changes only this draft, and whenever
    // uiState.alarmTargetTime changes the draft is reset to it, dropping unsaved typing. For
    // example, a draft of "07:1" is replaced by "07:30" once the stored value becomes 07:30.
    val alarmTargetTimeDraft = remember(uiState.alarmTargetTime) { mutableStateOf(uiState.alarmTargetTime) }

    Card(modifier = Modifier.fillMaxWidth().testTag("alarm_setup_card")) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The master switch goes to onAlarmEnabledChange instead of a SettingsEvent, so the
            // caller decides what enabling or disabling does.
            ToggleRow(strings.get(StringKey.LABEL_ALARM, language), uiState.alarmEnabled, onAlarmEnabledChange)
            // Options follow the AlarmMode declaration order, so the reported index lines up with
            // AlarmMode.entries. An enum value is always in entries, so selectedIndex is never -1
            // here.
            ChoiceSection(
                label = strings.get(StringKey.LABEL_ALARM_MODE, language),
                options = AlarmMode.entries.map { strings.alarmModeLabel(it, language) },
                selectedIndex = AlarmMode.entries.indexOf(uiState.alarmMode),
                onSelect = AlarmModeHandler(onEvent)
            )
            // This row uses the same index pairing as the mode row. Its labels come from
            // AlarmCopy.policyLabel, so each policy keeps its own text whatever order the enum
            // lists them in.
            ChoiceSection(
                label = copy.policyTitle,
                options = AlarmBioTimeUpdatePolicy.entries.map { copy.policyLabel(it) },
                selectedIndex = AlarmBioTimeUpdatePolicy.entries.indexOf(uiState.alarmBioTimeUpdatePolicy),
                onSelect = AlarmBioTimeUpdatePolicyHandler(onEvent)
            )

            Text(strings.get(StringKey.LABEL_ALARM_TARGET_TIME, language), style = MaterialTheme.typography.titleSmall)
            // Typing updates only the draft. Nothing in this card parses the text or checks it
            // against the HH:mm placeholder.
            OutlinedTextField(
                value = alarmTargetTimeDraft.value,
                onValueChange = { alarmTargetTimeDraft.value = it },
                placeholder = { Text("HH:mm") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("alarm_target_time")
            )
            // The Box gives the dropdown a parent shared with the button, so the menu is placed
            // against the button.
            Box(modifier = Modifier.wrapContentSize()) {
                OutlinedButton(
                    onClick = OpenWakeTargetAction(wakeTargetExpanded),
                    modifier = Modifier.testTag("alarm_wake_target")
                ) { SelectedWakeTargetLabel(alarmTargetTimeDraft.value)(this) }
                DropdownMenu(
                    expanded = wakeTargetExpanded.value,
                    onDismissRequest = CloseWakeTargetAction(wakeTargetExpanded)
                ) {
                    // Picking a preset sets the draft, saves it at once through
                    // onSaveAlarmTargetTime, and then closes the menu by invoking the close action
                    // directly. When the saved value comes back as uiState.alarmTargetTime, the
                    // keyed draft is reset to that same text.
                    WAKE_TARGETS.forEach { target ->
                        DropdownMenuItem(
                            text = { Text(target) },
                            onClick = {
                                alarmTargetTimeDraft.value = target
                                onSaveAlarmTargetTime(target)
                                CloseWakeTargetAction(wakeTargetExpanded)()
                            }
                        )
                    }
                }
            }

            // Options are shown as "10 min" to "60 min". A tap maps the index back, so the third
            // option sends 30. A stored window outside WINDOW_MINUTES, such as 15, gives index -1.
            ChoiceSection(
                label = strings.get(StringKey.LABEL_ALARM_WAKE_WINDOW, language),
                options = WINDOW_MINUTES.map { "$it min" },
                selectedIndex = WINDOW_MINUTES.indexOf(uiState.alarmBestWindowMinutes),
                onSelect = { onEvent(SettingsEvent.UpdateAlarmWindowMinutes(WINDOW_MINUTES[it])) }
            )
            Text(copy.repeatDays, style = MaterialTheme.typography.titleSmall)
            // Tags come out as alarm_day:MONDAY and so on. Each tap sends a toggle for that one
            // day, and the receiver of the event decides whether the day is added or removed.
            DayChips(language, uiState.alarmRepeatDays, "alarm_day") { onEvent(SettingsEvent.ToggleAlarmRepeatDay(it)) }
            // Snooze choices run from 5 to 20 minutes, and the second option sends 10.
            ChoiceSection(
                label = copy.snooze,
                options = SNOOZE_MINUTES.map { "$it min" },
                selectedIndex = SNOOZE_MINUTES.indexOf(uiState.alarmSnoozeMinutes),
                onSelect = { onEvent(SettingsEvent.UpdateAlarmSnoozeMinutes(SNOOZE_MINUTES[it])) }
            )
            // Vibration sends its event inline. The silent-mode switch below goes through
            // AlarmOverrideSilentModeHandler, built from the same onEvent.
            ToggleRow(copy.vibration, uiState.alarmVibrationEnabled) {
                onEvent(SettingsEvent.UpdateAlarmVibrationEnabled(it))
            }
            ToggleRow(
                copy.overrideSilentMode,
                uiState.alarmOverrideSilentModeEnabled,
                AlarmOverrideSilentModeHandler(onEvent)
            )

            Text(copy.sound, style = MaterialTheme.typography.titleSmall)
            // A blank stored label falls back to defaultAlarmSoundLabel for the current language.
            Text(uiState.alarmSoundLabel.ifBlank { defaultAlarmSoundLabel(language) })
            // Both sound buttons only call back to the caller. The label above changes only when
            // the caller updates uiState.alarmSoundLabel.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(onClick = onPickAlarmSound, modifier = Modifier.weight(1f).testTag("alarm_pick_sound")) {
                    PickAlarmSoundLabel(copy.pickSound)(this)
                }
                OutlinedButton(onClick = onUseDefaultAlarmSound, modifier = Modifier.weight(1f).testTag("alarm_default_sound")) {
                    UseDefaultSoundLabel(copy.useDefaultSound)(this)
                }
            }

            // The preview heading appears when at least one of the two texts is present, and each
            // present text is drawn with its own test tag.
            if (alarmPreviewText != null || alarmWindowText != null) {
                Text(strings.get(StringKey.LABEL_ALARM_PREVIEW, language), style = MaterialTheme.typography.titleSmall)
                alarmPreviewText?.let { Text(it, modifier = Modifier.testTag("alarm_preview")) }
                alarmWindowText?.let { Text(it, modifier = Modifier.testTag("alarm_window")) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // The schedule action receives the draft state, not uiState.alarmTargetTime, so it
                // can see a typed time that was never saved.
                Button(
                    onClick = ScheduleAlarmAction(onScheduleAlarm, alarmTargetTimeDraft),
                    modifier = Modifier.weight(1f).testTag("alarm_schedule")
                ) { ScheduleNextAlarmLabel(strings, language)(this) }
                OutlinedButton(onClick = onCancelAlarm, modifier = Modifier.weight(1f).testTag("alarm_cancel")) {
                    CancelAlarmLabel(strings, language)(this)
                }
            }
            // Each status line is drawn only while the state holds a message.
            uiState.alarmStatusMessage?.let { Text(it, modifier = Modifier.testTag("alarm_status")) }

            HorizontalDivider()
            Text(strings.get(StringKey.LABEL_BEDTIME, language), style = MaterialTheme.typography.titleMedium)
            if (bedtimeSuggestionText.isNotBlank()) Text(bedtimeSuggestionText)
            ToggleRow(copy.bedtimeReminder, uiState.bedtimeReminderEnabled, BedtimeReminderEnabledHandler(onEvent))
            // Lead choices run from 10 to 60 minutes. A stored lead outside the list, such as 15,
            // gives index -1.
            ChoiceSection(
                label = copy.bedtimeReminderLead,
                options = BEDTIME_LEAD_MINUTES.map { "$it min" },
                selectedIndex = BEDTIME_LEAD_MINUTES.indexOf(uiState.bedtimeReminderLeadMinutes),
                onSelect = BedtimeReminderLeadHandler(onEvent)
            )
            ChoiceSection(
                label = copy.bedtimeReminderTone,
                options = BedtimeReminderTone.entries.map { copy.toneLabel(it) },
                selectedIndex = BedtimeReminderTone.entries.indexOf(uiState.bedtimeReminderTone),
                onSelect = BedtimeReminderToneHandler(onEvent)
            )
            Text(copy.repeatDays, style = MaterialTheme.typography.titleSmall)
            // These chips are the same as the alarm day chips but use the bedtime_day prefix, so
            // tags like bedtime_day:SUNDAY do not clash with the alarm ones.
            DayChips(language, uiState.bedtimeReminderRepeatDays, "bedtime_day", BedtimeReminderDayHandler(onEvent))
            bedtimeReminderPreviewText?.let { Text(it, modifier = Modifier.testTag("bedtime_reminder_preview")) }
            uiState.bedtimeReminderStatusMessage?.let { Text(it) }

            HorizontalDivider()
            // One switch and one lead choice cover both the focus and the rest reminders. The two
            // previews below are drawn separately, each only when its text is non-null.
            ToggleRow(
                copy.rhythmGuidanceReminders,
                uiState.rhythmGuidanceRemindersEnabled,
                RhythmGuidanceRemindersHandler(onEvent)
            )
            ChoiceSection(
                label = copy.rhythmGuidanceLead,
                options = RHYTHM_LEAD_MINUTES.map { "$it min" },
                selectedIndex = RHYTHM_LEAD_MINUTES.indexOf(uiState.rhythmGuidanceLeadMinutes),
                onSelect = RhythmGuidanceLeadHandler(onEvent)
            )
            focusReminderPreviewText?.let { Text(it, modifier = Modifier.testTag("focus_reminder_preview")) }
            restReminderPreviewText?.let { Text(it, modifier = Modifier.testTag("rest_reminder_preview")) }
            uiState.rhythmGuidanceStatusMessage?.let { Text(it) }
        }
    }
}

// The lead lists match BedtimeReminderLeadHandler and RhythmGuidanceLeadHandler, which map the
// chosen index back to these minutes.
private val BEDTIME_LEAD_MINUTES = listOf(10, 20, 30, 45, 60)
/**
 * Zero is a listed rhythm lead, so the first option sends a lead of 0 minutes.
 */
private val RHYTHM_LEAD_MINUTES = listOf(0, 10, 20, 30)
private val WINDOW_MINUTES = listOf(10, 20, 30, 45, 60)
private val SNOOZE_MINUTES = listOf(5, 10, 15, 20)
/**
 * Gives eleven presets in 30-minute steps from 05:00. Index 3 gives 05:00 plus 90 minutes,
 * "06:30", and index 10 gives "10:00". LocalTime omits seconds when they are zero, so every entry
 * has the HH:mm form.
 */
private val WAKE_TARGETS = (0..10).map { LocalTime.of(5, 0).plusMinutes(30L * it).toString() }

/**
 * One chip per weekday, Monday first; a tap toggles that day.
 */
@Composable
private fun DayChips(
    language: LocalisationLanguage,
    selected: Set<DayOfWeek>,
    tagPrefix: String,
    onToggle: (DayOfWeek) -> Unit
) {
    // The weekday names need a Locale, and each language maps to one. The when has no else branch,
    // so a new LocalisationLanguage value will not compile until it is added here.
    val locale = when (language) {
        LocalisationLanguage.CZECH -> Locale("cs")
        LocalisationLanguage.HUNGARIAN -> Locale("hu")
        LocalisationLanguage.SPANISH -> Locale("es")
        LocalisationLanguage.ENGLISH -> Locale.ENGLISH
    }
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // DayOfWeek.entries runs from Monday to Sunday, which gives the Monday-first order. Short
        // names come from java.time for the chosen locale, such as "Mon" in English.
        DayOfWeek.entries.forEach { day ->
            FilterChip(
                selected = day in selected,
                onClick = { onToggle(day) },
                label = { Text(day.getDisplayName(TextStyle.SHORT, locale)) },
                modifier = Modifier.testTag("$tagPrefix:${day.name}")
            )
        }
    }
}

/**
 * Holds the card texts that are not looked up by StringKey, with one instance per language. The
 * policy and tone fields are read only through policyLabel and toneLabel.
 */
private class AlarmCopy(
    val policyTitle: String,
    val lockWhenScheduled: String,
    val followLatestBioTime: String,
    val repeatDays: String,
    val snooze: String,
    val vibration: String,
    val overrideSilentMode: String,
    val sound: String,
    val pickSound: String,
    val useDefaultSound: String,
    val bedtimeReminder: String,
    val bedtimeReminderLead: String,
    val bedtimeReminderTone: String,
    val gentle: String,
    val reflective: String,
    val minimal: String,
    val rhythmGuidanceReminders: String,
    val rhythmGuidanceLead: String,
) {
    /**
     * This when is exhaustive with no else, so a new policy fails to compile until it gets a field
     * here and a text in every language below.
     */
    fun policyLabel(policy: AlarmBioTimeUpdatePolicy): String = when (policy) {
        AlarmBioTimeUpdatePolicy.LOCK_WHEN_SCHEDULED -> lockWhenScheduled
        AlarmBioTimeUpdatePolicy.FOLLOW_LATEST_BIOTIME -> followLatestBioTime
    }

    /**
     * Each tone maps to its own field, and a new tone needs a field and a text in all four
     * language branches.
     */
    fun toneLabel(tone: BedtimeReminderTone): String = when (tone) {
        BedtimeReminderTone.GENTLE -> gentle
        BedtimeReminderTone.REFLECTIVE -> reflective
        BedtimeReminderTone.MINIMAL -> minimal
    }
}

/**
 * Builds a new AlarmCopy on each call. Named arguments with no defaults mean every language branch
 * must fill every field, so a missing text fails to compile instead of showing blank.
 */
private fun alarmCopy(language: LocalisationLanguage): AlarmCopy = when (language) {
    LocalisationLanguage.CZECH -> AlarmCopy(
        policyTitle = "Aktualizace BioTime",
        lockWhenScheduled = "Zamknout při naplánování",
        followLatestBioTime = "Sledovat nejnovější BioTime",
        repeatDays = "Opakovat",
        snooze = "Odložení",
        vibration = "Vibrace",
        overrideSilentMode = "Přepsat tichý režim",
        sound = "Zvuk budíku",
        pickSound = "Vybrat zvuk",
        useDefaultSound = "Výchozí zvuk",
        bedtimeReminder = "Připomínka spánku",
        bedtimeReminderLead = "Připomenout před spaním",
        bedtimeReminderTone = "Tón připomínky",
        gentle = "Jemný",
        reflective = "Zamyšlený",
        minimal = "Stručný",
        rhythmGuidanceReminders = "Připomínky soustředění a odpočinku",
        rhythmGuidanceLead = "Připomenout předem",
    )
    LocalisationLanguage.HUNGARIAN -> AlarmCopy(
        policyTitle = "BioTime frissítése",
        lockWhenScheduled = "Rögzítés ütemezéskor",
        followLatestBioTime = "A legújabb BioTime követése",
        repeatDays = "Ismétlés",
        snooze = "Szundi",
        vibration = "Rezgés",
        overrideSilentMode = "Néma mód felülbírálása",
        sound = "Ébresztő hangja",
        pickSound = "Hang kiválasztása",
        useDefaultSound = "Alapértelmezett hang",
        bedtimeReminder = "Lefekvési emlékeztető",
        bedtimeReminderLead = "Emlékeztetés lefekvés előtt",
        bedtimeReminderTone = "Emlékeztető hangvétele",
        gentle = "Kedves",
        reflective = "Elgondolkodó",
        minimal = "Tömör",
        rhythmGuidanceReminders = "Fókusz- és pihenés-emlékeztetők",
        rhythmGuidanceLead = "Emlékeztetés előtte",
    )
    LocalisationLanguage.SPANISH -> AlarmCopy(
        policyTitle = "Actualización de BioTime",
        lockWhenScheduled = "Fijar al programar",
        followLatestBioTime = "Seguir el último BioTime",
        repeatDays = "Repetir",
        snooze = "Posponer",
        vibration = "Vibración",
        overrideSilentMode = "Ignorar el modo silencio",
        sound = "Sonido de la alarma",
        pickSound = "Elegir sonido",
        useDefaultSound = "Sonido predeterminado",
        bedtimeReminder = "Recordatorio para dormir",
        bedtimeReminderLead = "Recordar antes de dormir",
        bedtimeReminderTone = "Tono del recordatorio",
        gentle = "Amable",
        reflective = "Reflexivo",
        minimal = "Mínimo",
        rhythmGuidanceReminders = "Recordatorios de concentración y descanso",
        rhythmGuidanceLead = "Recordar antes",
    )
    // This branch is used only for ENGLISH. No branch falls back to another language's texts.
    LocalisationLanguage.ENGLISH -> AlarmCopy(
        policyTitle = "BioTime update",
        lockWhenScheduled = "Lock when scheduled",
        followLatestBioTime = "Follow latest BioTime",
        repeatDays = "Repeat",
        snooze = "Snooze",
        vibration = "Vibration",
        overrideSilentMode = "Override silent mode",
        sound = "Alarm sound",
        pickSound = "Pick sound",
        useDefaultSound = "Use default sound",
        bedtimeReminder = "Bedtime reminder",
        bedtimeReminderLead = "Remind before bedtime",
        bedtimeReminderTone = "Reminder tone",
        gentle = "Gentle",
        reflective = "Reflective",
        minimal = "Minimal",
        rhythmGuidanceReminders = "Focus and rest reminders",
        rhythmGuidanceLead = "Remind ahead",
    )
}
