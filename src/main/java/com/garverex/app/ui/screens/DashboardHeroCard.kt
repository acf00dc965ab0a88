/*
 * Draws the dashboard's top card from GarveRexUiState: standard time and date, BioTime with its
 * signed offset, the CRS score with the circadian phase, and the next alarm when there is one. Two
 * buttons call the alarm and widget callbacks. The compactLayout flag passed by the caller only
 * changes how those buttons are laid out and which label helpers they use.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.presentation.state.GarveRexUiState
import com.garverex.app.ui.localisation.LocalStrings

/**
 * Standard time, BioTime and its offset, CRS, phase and the next alarm, with the Alarm and
 * Add-widget buttons side by side, or stacked in the compact layout.
 */
@Composable
internal fun DashboardHeroCard(
    uiState: GarveRexUiState,
    onOpenAlarm: () -> Unit,
    onAddWidget: () -> Unit,
    compactLayout: Boolean
) {
    val strings = LocalStrings.current
    val language = uiState.activeLanguage
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(strings.get(StringKey.LABEL_STANDARD_TIME, language), style = MaterialTheme.typography.labelLarge)
            Text(uiState.standardTime, style = MaterialTheme.typography.titleLarge)
            Text(uiState.dateText, style = MaterialTheme.typography.bodyMedium)
            Text(strings.get(StringKey.LABEL_BIO_TIME, language), style = MaterialTheme.typography.labelLarge)
            Text(
                uiState.bioTime,
                style = MaterialTheme.typography.displaySmall,
                modifier = Modifier.testTag("dashboard_biotime")
            )
            // Zero and positive offsets get an explicit plus sign, and a negative number carries
            // its own minus: 20 shows as +20 min, 0 as +0 min, and -15 as -15 min.
            val offset = uiState.bioTimeOffsetMinutes
            Text(
                (if (offset >= 0) "+" else "") + "$offset min",
                style = MaterialTheme.typography.bodyMedium
            )
            // The score and the phase share one line, separated by two spaces.
            Text(
                "${strings.get(StringKey.LABEL_CRS, language)}: ${uiState.crsScore}  " +
                    "${strings.get(StringKey.LABEL_CIRCADIAN_PHASE, language)}: " +
                    strings.phaseLabel(uiState.circadianPhase, language),
                style = MaterialTheme.typography.bodyMedium
            )
            // The next alarm line is skipped when the summary is blank, so no empty line is drawn.
            if (uiState.nextAlarmSummary.isNotBlank()) {
                Text(uiState.nextAlarmSummary, style = MaterialTheme.typography.bodyMedium)
            }
            // The compact layout stacks both buttons at full width. Otherwise they share one Row,
            // and weight 1 on each splits the width equally.
            if (compactLayout) {
                Button(onClick = onOpenAlarm, modifier = Modifier.fillMaxWidth().testTag("dashboard_alarm")) {
                    // The label helper returns content that is invoked here with the button's
                    // RowScope as receiver; the compact and regular layouts call different
                    // helpers.
                    HeroCardAlarmLabelFilledCompact(strings, language)(this)
                }
                OutlinedButton(onClick = onAddWidget, modifier = Modifier.fillMaxWidth().testTag("dashboard_add_widget")) {
                    HeroCardAddWidgetLabelOutlinedCompact(language)(this)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Button(onClick = onOpenAlarm, modifier = Modifier.weight(1f).testTag("dashboard_alarm")) {
                        HeroCardAlarmLabelFilled(strings, language)(this)
                    }
                    OutlinedButton(onClick = onAddWidget, modifier = Modifier.weight(1f).testTag("dashboard_add_widget")) {
                        HeroCardAddWidgetLabelOutlined(language)(this)
                    }
                }
            }
        }
    }
}
