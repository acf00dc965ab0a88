/*
 * Draws a full-width card with a title, a body and a localised confidence percentage, and switches
 * its colours on isElevated. When elevated, the container and content colours come from the
 * theme's error container pair. Otherwise the card keeps the default card colours. Unlike the
 * guidance and mood cards, the body is always shown, even when it is blank.
 */
package com.garverex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.ui.localisation.LocalStrings

/**
 * Health check-in suggestion; an elevated suggestion is drawn on the error container colour.
 */
@Composable
fun HealthCheckInCard(
    title: String,
    body: String,
    confidence: Int,
    language: LocalisationLanguage,
    isElevated: Boolean,
    modifier: Modifier = Modifier
) {
    val strings = LocalStrings.current
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = if (isElevated) {
            // Both colours are replaced together, so the text is drawn in the on-colour that
            // matches the error container.
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer
            )
        } else {
            CardDefaults.cardColors()
        }
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(body, style = MaterialTheme.typography.bodyMedium)
            // The confidence value is printed as passed, for example 65 gives the localised label
            // followed by ": 65%".
            Text(
                "${strings.get(StringKey.LABEL_CONFIDENCE, language)}: $confidence%",
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
