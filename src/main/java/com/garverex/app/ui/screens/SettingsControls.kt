/*
 * Provides the small stateless controls and fixed captions that the settings cards are built from:
 * a switch row, a radio-style choice list, a one-line button label and per-language names. The
 * controls draw only the values passed in and report taps through callbacks, so a change shows
 * only after the caller passes the new value back. Test tags are built from the label text, so
 * they change with the language, and two controls with the same label would share a tag.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garverex.app.domain.model.LocalisationLanguage

// ── Small building blocks shared by the settings, alarm and setup cards ─────────────────

/**
 * A labelled switch; the whole row toggles. The shown value is only [checked].
 */
@Composable
internal fun ToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The whole row is the click target and carries the Switch role for accessibility, so tapping
    // the text or the switch gives the same single callback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .testTag("toggle:$label")
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // With onCheckedChange set to null the switch takes no clicks of its own, so one tap is
        // not handled twice by switch and row.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * A titled single choice. [selectedIndex] -1 selects nothing; [onSelect] gets the tapped index.
 */
@Composable
internal fun ChoiceSection(
    label: String,
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, style = MaterialTheme.typography.titleSmall)
        // Each row is selectable on its own and passes its position to onSelect. Any selectedIndex
        // outside 0..options.size-1 leaves every button unselected.
        options.forEachIndexed { index, option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = index == selectedIndex,
                        role = Role.RadioButton,
                        onClick = { onSelect(index) }
                    )
                    .testTag("choice:$label:$index"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null onClick leaves the click to the row's selectable, so each tap reaches
                // onSelect once.
                RadioButton(selected = index == selectedIndex, onClick = null)
                Text(option, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

/**
 * The text inside a button: one line, cut with an ellipsis.
 */
@Composable
internal fun ActionLabelText(text: String) {
    // With no soft wrap and one line, a caption too long for the button is cut with an ellipsis
    // instead of wrapping and making the button taller.
    Text(text, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
}

/**
 * The name of a language in that language.
 */
internal fun languageLabel(language: LocalisationLanguage): String =
    when (language) {
        // Each name is fixed text and does not depend on the active language, so a language stays
        // recognisable while another one is active.
        LocalisationLanguage.ENGLISH -> "English"
        LocalisationLanguage.CZECH -> "Čeština"
        LocalisationLanguage.HUNGARIAN -> "Magyar"
        LocalisationLanguage.SPANISH -> "Español"
    }

/**
 * Caption of the hero card's add-widget button.
 */
internal fun addWidgetLabel(language: LocalisationLanguage): String =
    when (language) {
        LocalisationLanguage.CZECH -> "Přidat widget"
        LocalisationLanguage.HUNGARIAN -> "Widget hozzáadása"
        LocalisationLanguage.SPANISH -> "Añadir widget"
        LocalisationLanguage.ENGLISH -> "Add widget"
    }
