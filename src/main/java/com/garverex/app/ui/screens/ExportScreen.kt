/*
 * Renders the export screen from ExportUiState and reports every edit and button press as an
 * ExportEvent, keeping no state of its own. The date fields and the language choice are changed
 * through the event handler and shown back from the state. The four generate buttons fire their
 * events. Each result the state holds is shown in its own card below the status message.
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
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.presentation.event.ExportEvent
import com.garverex.app.presentation.state.ExportUiState
import com.garverex.app.ui.localisation.LocalStrings

/**
 * Export: the ISO date range, the language, the four generate actions and what each produced.
 */
@Composable
fun ExportScreen(
    state: ExportUiState,
    onEvent: (ExportEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    val strings = LocalStrings.current
    // The export language also labels this screen, so choosing another language relabels every
    // text here once the state changes.
    val language = state.selectedLanguage
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(strings.get(StringKey.LABEL_DATE_RANGE, language), style = MaterialTheme.typography.titleMedium)
        // A controlled field: each keystroke is sent as UpdateStartDate, and the field shows only
        // state.startDate, so typed text appears only after the handler writes it into the state.
        // The end date field works the same way.
        OutlinedTextField(
            value = state.startDate,
            onValueChange = { onEvent(ExportEvent.UpdateStartDate(it)) },
            label = { Text(strings.get(StringKey.LABEL_START_DATE, language)) },
            placeholder = { Text("YYYY-MM-DD") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("export_start_date")
        )
        OutlinedTextField(
            value = state.endDate,
            onValueChange = { onEvent(ExportEvent.UpdateEndDate(it)) },
            label = { Text(strings.get(StringKey.LABEL_END_DATE, language)) },
            placeholder = { Text("YYYY-MM-DD") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("export_end_date")
        )
        // Options follow LocalisationLanguage.entries, so the selected index and the index sent
        // back both refer to that same order.
        ChoiceSection(
            label = strings.get(StringKey.LABEL_LANGUAGE, language),
            options = LocalisationLanguage.entries.map { languageLabel(it) },
            selectedIndex = LocalisationLanguage.entries.indexOf(language),
            onSelect = { onEvent(ExportEvent.UpdateLanguage(LocalisationLanguage.entries[it])) }
        )
        ExportAction(strings.get(StringKey.LABEL_EXPORT_CSV, language), "export_csv") { onEvent(ExportEvent.GenerateCsv) }
        ExportAction(strings.get(StringKey.LABEL_EXPORT_JSON, language), "export_json") { onEvent(ExportEvent.GenerateJson) }
        ExportAction(strings.get(StringKey.LABEL_WELLBEING_SUMMARY, language), "export_wellbeing") {
            onEvent(ExportEvent.GenerateWellbeingSummary)
        }
        ExportAction(strings.get(StringKey.LABEL_CLINICIAN_SUMMARY, language), "export_clinician") {
            onEvent(ExportEvent.GenerateClinicianSummary)
        }
        // The status message is drawn above all the outputs.
        state.statusMessage?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("export_status"))
        }
        // Each output is shown whenever its value is non-null, so several can be visible at once.
        // They always appear in the order CSV, JSON, wellbeing, clinician, whichever was generated
        // last.
        state.csvPayload?.let { ExportOutput(it.fileName, listOf(it.content), "export_csv_output") }
        state.jsonPayload?.let { ExportOutput(it.fileName, listOf(it.content), "export_json_output") }
        state.wellbeingSummary?.let { ExportOutput(it.title, listOf(it.body), "export_wellbeing_output") }
        // The clinician summary shows its body and then its disclaimer, as separate lines.
        state.clinicianSupportSummary?.let {
            ExportOutput(it.title, listOf(it.body, it.disclaimer), "export_clinician_output")
        }
    }
}

@Composable
private fun ExportAction(label: String, tag: String, onClick: () -> Unit) {
    // A full-width button carrying the given test tag.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag(tag)) { ActionLabelText(label) }
}

/**
 * One result: its file name or title, then its text as produced.
 */
@Composable
private fun ExportOutput(title: String, lines: List<String>, tag: String) {
    Card(modifier = Modifier.fillMaxWidth().testTag(tag)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            // Unlike the dashboard's text card, these lines are not filtered, so a blank body
            // still takes up a line.
            lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
