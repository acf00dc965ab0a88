/*
 * Draws a full-width card whose column stacks the title, the body, the primary label, one bulleted
 * line per supporting label, the state summary, one line per state line, and a closing confidence
 * line. The title and the confidence line always appear. The three single texts are skipped when
 * blank, and the two lists add nothing when empty. Only the confidence label is looked up through
 * LocalStrings in the given language; every other text is shown as passed in.
 */
package com.garverex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.ui.localisation.LocalStrings

/**
 * Guidance card: a title, its body, the primary suggestion with the supporting ones, and an
 * optional state summary with its lines. Used for mental-exercise and current-activity guidance.
 */
@Composable
fun ActivityGuidanceCard(
    title: String,
    body: String,
    confidence: Int,
    language: LocalisationLanguage,
    primaryLabel: String,
    supportingLabels: List<String>,
    stateSummary: String = "",
    stateLines: List<String> = emptyList(),
    modifier: Modifier = Modifier
) {
    val strings = LocalStrings.current
    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            if (body.isNotBlank()) Text(body, style = MaterialTheme.typography.bodyMedium)
            if (primaryLabel.isNotBlank()) {
                Text(primaryLabel, style = MaterialTheme.typography.titleSmall)
            }
            supportingLabels.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
            if (stateSummary.isNotBlank()) Text(stateSummary, style = MaterialTheme.typography.bodyMedium)
            stateLines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            // The confidence is printed as given, with a percent sign and no clamping: 80 becomes
            // the localised label, a colon and "80%".
            Text(
                "${strings.get(StringKey.LABEL_CONFIDENCE, language)}: $confidence%",
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
