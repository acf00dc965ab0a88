/*
 * Builds the lock-screen BioTime settings card from SettingsUiState and sends its changes out
 * through onEvent. Its texts do not come from the shared string table: lockScreenCopy holds a
 * fixed five-item list per language and picks one by index. The privacy option labels are indexed
 * by enum ordinal, so the list order must follow LockScreenBioTimePrivacy.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.LockScreenBioTimePrivacy
import com.garverex.app.presentation.event.SettingsEvent
import com.garverex.app.presentation.state.SettingsUiState

/**
 * Lock-screen BioTime: the switch, the privacy level and the status.
 */
@Composable
internal fun LockScreenBioTimeCard(
    uiState: SettingsUiState,
    onEvent: (SettingsEvent) -> Unit
) {
    val language = uiState.language
    Card(modifier = Modifier.fillMaxWidth().testTag("lock_screen_biotime_card")) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The switch label is index 0, and the shown state is only the enabled flag from
            // uiState.
            ToggleRow(
                lockScreenCopy(language, 0),
                uiState.lockScreenBioTimeEnabled,
                LockScreenBioTimeEnabledToggle(onEvent)
            )
            // Option labels use index 2 + ordinal, so the three listed levels read indices 2 to 4,
            // and a fourth enum entry would ask for index 5 and throw. indexOf gives -1 only when
            // the value is not among the entries, which ChoiceSection shows as no selection.
            ChoiceSection(
                label = lockScreenCopy(language, 1),
                options = LockScreenBioTimePrivacy.entries.map { lockScreenCopy(language, 2 + it.ordinal) },
                selectedIndex = LockScreenBioTimePrivacy.entries.indexOf(uiState.lockScreenBioTimePrivacy),
                onSelect = LockScreenBioTimePrivacySelector(onEvent)
            )
            // The status line appears only while a message is present in the state.
            uiState.lockScreenBioTimeStatusMessage?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * 0: switch label, 1: privacy title, 2..4: the privacy levels in LockScreenBioTimePrivacy order.
 */
private fun lockScreenCopy(language: LocalisationLanguage, index: Int): String = when (language) {
    // Each call builds the whole list for the language and then picks [index] from it, so any
    // index outside 0..4 throws IndexOutOfBoundsException.
    LocalisationLanguage.CZECH -> listOf(
        "BioTime na zamykací obrazovce", "Soukromí na zamykací obrazovce",
        "Zobrazit vše", "Jen BioTime", "Skrýt podrobnosti"
    )
    LocalisationLanguage.HUNGARIAN -> listOf(
        "BioTime a zárolási képernyőn", "Adatvédelem a zárolási képernyőn",
        "Minden megjelenítése", "Csak BioTime", "Részletek elrejtése"
    )
    LocalisationLanguage.SPANISH -> listOf(
        "BioTime en la pantalla de bloqueo", "Privacidad en la pantalla de bloqueo",
        "Mostrar todo", "Solo BioTime", "Ocultar detalles"
    )
    LocalisationLanguage.ENGLISH -> listOf(
        "Lock-screen BioTime", "Lock-screen privacy",
        "Show everything", "BioTime only", "Hide details"
    )
}[index]
