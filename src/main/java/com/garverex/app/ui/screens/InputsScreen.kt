/*
 * Renders the editable daily inputs from a DailyInputs value and turns every edit into a
 * GarveRexEvent for the caller. Data flows one way: the caller passes inputs in, each control
 * reports changes through onEvent, and the shown values change only when the caller passes updated
 * inputs back. The nine sliders come from looping over InputField.entries, and a when expression
 * maps each entry to its label key and current value, so a new enum entry will not compile until
 * it gets a branch here. The only local state is TimeField's typed draft, which lets a half-typed
 * time stay on screen without being sent.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalTime
import kotlin.math.roundToInt

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.event.GarveRexEvent
import com.garverex.app.presentation.event.InputField
import com.garverex.app.ui.localisation.LocalStrings

/**
 * Manual daily inputs: bedtime and wake time as HH:mm text, the nine 0-100 sliders and the note.
 * Every change goes to [onEvent]; Save sends SaveInputs, which stores what the view model holds.
 */
@Composable
fun InputsScreen(
    inputs: DailyInputs,
    activeLanguage: LocalisationLanguage,
    onEvent: (GarveRexEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Every label on the screen is looked up from this table with activeLanguage, so switching
    // language relabels everything on the next recomposition.
    val strings = LocalStrings.current
    // The padding comes after verticalScroll, so it sits inside the scrolling area and scrolls
    // with the content rather than framing it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(strings.get(StringKey.LABEL_MANUAL_INPUT, activeLanguage), style = MaterialTheme.typography.titleLarge)
        // When TimeField reports null for a blank field, it is forwarded as UpdateBedtime(null),
        // which clears the bedtime rather than leaving the old one.
        TimeField(
            label = strings.get(StringKey.LABEL_BEDTIME, activeLanguage),
            time = inputs.bedtime,
            tag = "inputs_bedtime",
            onTimeChange = { onEvent(GarveRexEvent.UpdateBedtime(it)) }
        )
        TimeField(
            label = strings.get(StringKey.LABEL_WAKE_TIME, activeLanguage),
            time = inputs.wakeTime,
            tag = "inputs_wake_time",
            onTimeChange = { onEvent(GarveRexEvent.UpdateWakeTime(it)) }
        )
        // One label and slider per entry, drawn in the enum's declaration order; the pair picked
        // here feeds both the label text and the slider position.
        InputField.entries.forEach { field ->
            val (key, value) = when (field) {
                InputField.SLEEP_QUALITY -> StringKey.LABEL_SLEEP_QUALITY to inputs.sleepQuality
                InputField.FATIGUE -> StringKey.LABEL_FATIGUE to inputs.fatigue
                InputField.STRESS -> StringKey.LABEL_STRESS to inputs.stress
                InputField.MORNING_ALERTNESS -> StringKey.LABEL_MORNING_ALERTNESS to inputs.morningAlertness
                InputField.EVENING_ENERGY -> StringKey.LABEL_EVENING_ENERGY to inputs.eveningEnergy
                InputField.CURRENT_MOOD -> StringKey.LABEL_CURRENT_MOOD to inputs.currentMood
                InputField.CALM_TENSION -> StringKey.LABEL_CALM_TENSION to inputs.calmTension
                InputField.MENTAL_CLARITY -> StringKey.LABEL_MENTAL_CLARITY to inputs.mentalClarity
                InputField.PERCEIVED_JET_LAG -> StringKey.LABEL_PERCEIVED_JET_LAG to inputs.perceivedJetLag
            }
            // The label shows the stored integer after the localised name, for example a stress of
            // 42 reads as the stress label followed by ": 42".
            Text("${strings.get(key, activeLanguage)}: $value", style = MaterialTheme.typography.bodyLarge)
            // The slider only displays inputs' value, so it moves only once the caller sends the
            // updated inputs back. With no steps it reports a float on every drag frame, and each
            // one is rounded and sent; dragging to 42.6 sends UpdateSlider(field, 43).
            Slider(
                value = value.toFloat(),
                onValueChange = { onEvent(GarveRexEvent.UpdateSlider(field, it.roundToInt())) },
                valueRange = 0f..100f,
                modifier = Modifier.fillMaxWidth().testTag("inputs_slider:${field.name}")
            )
        }
        // Each keystroke is sent as UpdateNote, and the field shows inputs.note, so typed text
        // appears only after the caller feeds it back.
        OutlinedTextField(
            value = inputs.note,
            onValueChange = { onEvent(GarveRexEvent.UpdateNote(it)) },
            label = { Text(strings.get(StringKey.LABEL_NOTE, activeLanguage)) },
            modifier = Modifier.fillMaxWidth().testTag("inputs_note")
        )
        // Save sends only the event and no values, so it relies on the earlier update events
        // having already reached the caller.
        Button(
            onClick = { onEvent(GarveRexEvent.SaveInputs) },
            modifier = Modifier.fillMaxWidth().testTag("inputs_save")
        ) { ActionLabelText(strings.get(StringKey.ACTION_SAVE_INPUTS, activeLanguage)) }
    }
}

/**
 * Time as typed text. A blank field clears the time; text that parses as an ISO time (07:30) is
 * sent; anything else stays a draft until it parses.
 */
@Composable
private fun TimeField(label: String, time: LocalTime?, tag: String, onTimeChange: (LocalTime?) -> Unit) {
    // The draft is keyed on time, so a new time from the caller resets the text to its ISO form.
    // Typing 07:30:00 parses to 07:30, the caller stores it, and the draft is replaced by "07:30".
    // If the parsed time equals the current one, the key does not change and the typed text stays.
    val draft = remember(time) { mutableStateOf(time?.toString().orEmpty()) }
    OutlinedTextField(
        value = draft.value,
        onValueChange = { text ->
            draft.value = text
            if (text.isBlank()) {
                // Blank or whitespace-only text clears the time at once, even if a time was set
                // before.
                onTimeChange(null)
            } else {
                // Parse failures are swallowed and nothing is sent. Typing "07:3" keeps the
                // caller's earlier time, and "7:30" never parses because the ISO form needs
                // two-digit hours.
                runCatching { LocalTime.parse(text.trim()) }.getOrNull()?.let(onTimeChange)
            }
        },
        label = { Text(label) },
        placeholder = { Text("HH:mm") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}
