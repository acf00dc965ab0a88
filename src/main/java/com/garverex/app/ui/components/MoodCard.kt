/*
 * Draws a mood card: the title, the mood label in a headline style, an optional summary, three
 * labelled bars for valence, energy and stability, and a localised confidence percentage. The
 * three bar labels and the confidence label are looked up through LocalStrings in the given
 * language. The private MoodBar draws each bar as a text line followed by a full-width progress
 * indicator.
 */
package com.garverex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.ui.localisation.LocalStrings

/**
 * Mood estimate: its label and summary, and valence, energy and stability as 0-100 bars.
 */
@Composable
fun MoodCard(
    title: String,
    moodLabel: String,
    summary: String,
    language: LocalisationLanguage,
    valence: Int,
    energy: Int,
    stability: Int,
    confidence: Int,
    modifier: Modifier = Modifier
) {
    val strings = LocalStrings.current
    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(moodLabel, style = MaterialTheme.typography.headlineSmall)
            if (summary.isNotBlank()) Text(summary, style = MaterialTheme.typography.bodyMedium)
            MoodBar(strings.get(StringKey.LABEL_VALENCE, language), valence)
            MoodBar(strings.get(StringKey.LABEL_ENERGY, language), energy)
            MoodBar(strings.get(StringKey.LABEL_MOOD_STABILITY, language), stability)
            Text(
                "${strings.get(StringKey.LABEL_CONFIDENCE, language)}: $confidence%",
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

@Composable
private fun MoodBar(label: String, value: Int) {
    Text("$label: $value", style = MaterialTheme.typography.bodySmall)
    // The value is clamped to 0-100 before it is scaled to the indicator's 0-1 range. So 42 gives
    // 0.42, 150 a full bar and -5 an empty one. The text line above still prints the unclamped
    // number.
    LinearProgressIndicator(
        progress = { value.coerceIn(0, 100) / 100f },
        modifier = Modifier.fillMaxWidth()
    )
}
