/*
 * Builds a scrollable About page in Jetpack Compose: six fixed informational cards, then an
 * optional donation card at the end. Each informational card's text comes from the LocalStrings
 * composition local, looked up by key for the given language. The donation card appears only when
 * a callback is supplied, so callers hide it by passing null. Unlike the other cards, the donation
 * card uses hard-coded per-language literals instead of the string lookup, so adding a language
 * means updating both places.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.ui.components.InsightCard
import com.garverex.app.ui.localisation.LocalStrings

@Composable
fun AboutScreen(
    language: LocalisationLanguage,
    onOpenDonation: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Read once per composition, and every lookup below passes the language explicitly, so the
    // card text follows the language parameter.
    val strings = LocalStrings.current

    // The caller's modifier comes first in the chain and fillMaxSize is appended to it. Items get
    // 16 dp of outer padding and 12 dp between them, and they appear in declaration order.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { InsightCard(strings.get(StringKey.ABOUT_BIOTIME, language)) }
        item { InsightCard(strings.get(StringKey.ABOUT_CRS, language)) }
        item { InsightCard(strings.get(StringKey.ABOUT_MOOD, language)) }
        item { InsightCard(strings.get(StringKey.ABOUT_PRIVACY, language)) }
        item { InsightCard(strings.get(StringKey.ABOUT_NON_DIAGNOSTIC, language)) }
        item { InsightCard(strings.get(StringKey.ABOUT_LOCAL_FIRST, language)) }

        // A null callback leaves the item out entirely rather than showing a disabled button, so
        // the list then has six items instead of seven.
        if (onOpenDonation != null) {
            item {
                DonationCard(
                    language = language,
                    onOpenDonation = onOpenDonation,
                )
            }
        }
    }
}

/**
 * Shows a title, a body and a full-width button, all in the given language, and forwards clicks to
 * the supplied callback.
 */
@Composable
private fun DonationCard(
    language: LocalisationLanguage,
    onOpenDonation: () -> Unit,
) {
    // Each of these when expressions covers every LocalisationLanguage value with no else branch.
    // Because they are used as expressions over an enum, adding a new language fails to compile
    // until a translation is added here.
    val title = when (language) {
        LocalisationLanguage.CZECH -> "Podpořit vývoj GarveRex"
        LocalisationLanguage.HUNGARIAN -> "Támogasd a GarveRex fejlesztését"
        LocalisationLanguage.SPANISH -> "Apoyar el desarrollo de GarveRex"
        LocalisationLanguage.ENGLISH -> "Support GarveRex development"
    }
    val body = when (language) {
        LocalisationLanguage.CZECH ->
            "Dobrovolný příspěvek může podpořit další vývoj aplikace GarveRex i širší výzkum BioTime a CRS."
        LocalisationLanguage.HUNGARIAN ->
            "Az önkéntes támogatás segítheti a GarveRex további fejlesztését és a kapcsolódó BioTime és CRS kutatást."
        LocalisationLanguage.SPANISH ->
            "Una aportación voluntaria puede apoyar el desarrollo continuo de GarveRex y la investigación más amplia sobre BioTime y CRS."
        LocalisationLanguage.ENGLISH ->
            "A voluntary contribution can support further GarveRex development and the wider BioTime and CRS research concept."
    }
    val action = when (language) {
        LocalisationLanguage.CZECH -> "Přispět přes PayPal"
        LocalisationLanguage.HUNGARIAN -> "Támogatás PayPalon"
        LocalisationLanguage.SPANISH -> "Donar con PayPal"
        LocalisationLanguage.ENGLISH -> "Donate with PayPal"
    }

    // The surface colour at 0.8 alpha lets the background show slightly through the card.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f),
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = body,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The callback is passed straight through, so any navigation or link opening is left
            // to the caller.
            Button(
                onClick = onOpenDonation,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(action)
            }
        }
    }
}
