/*
 * Lays out the dashboard as a LazyColumn of cards, each built only from the GarveRexUiState it is
 * given. The hero, mood, phase and bedtime cards always appear. The others are added only when
 * their show flag is set or their content is non-empty. Most text cards go through
 * DashboardTextCard, which drops blank lines, so empty strings in the state leave no gaps.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.presentation.state.GarveRexUiState
import com.garverex.app.ui.components.ActivityGuidanceCard
import com.garverex.app.ui.localisation.LocalStrings

/**
 * The dashboard: a read-only view of [state]. The only actions are opening the alarm screen and
 * pinning the home widget.
 */
@Composable
fun DashboardScreen(
    state: GarveRexUiState,
    onOpenAlarm: () -> Unit,
    onAddHomeWidget: () -> Unit,
    modifier: Modifier = Modifier
) {
    val strings = LocalStrings.current
    val language = state.activeLanguage
    // Widths below 360 dp use the compact hero layout, as the navigation bar does.
    val compactLayout = LocalConfiguration.current.screenWidthDp < 360

    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("dashboard_screen"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The hero helper returns content that is invoked with this item's LazyItemScope as
        // receiver; the guidance, health check-in and mood items follow the same pattern.
        item { DashboardHeroItem(state, onOpenAlarm, onAddHomeWidget, compactLayout)(this) }
        // The explanation card depends on a non-blank title: its body comes first, then each
        // signal as its own line.
        if (state.whyBioTimeTitle.isNotBlank()) {
            item {
                DashboardTextCard(state.whyBioTimeTitle, listOf(state.whyBioTimeBody) + state.whyBioTimeSignals)
            }
        }
        // The coach card shows the action, then the reason; if either is blank, only that line is
        // dropped.
        if (state.showDailyCoach) {
            item { DashboardTextCard(state.dailyCoachTitle, listOf(state.dailyCoachAction, state.dailyCoachWhy)) }
        }
        // Calibration also passes its progress, which draws a bar below the body and label lines.
        if (state.showCalibrationMode) {
            item {
                DashboardTextCard(
                    state.calibrationModeTitle,
                    listOf(state.calibrationModeBody, state.calibrationProgressLabel),
                    progress = state.calibrationProgress
                )
            }
        }
        // Current activity guidance uses the shared ActivityGuidanceCard, given the dashboard's
        // active language, instead of a text card.
        if (state.showCurrentActivityGuidance) {
            item {
                ActivityGuidanceCard(
                    title = state.currentActivityGuidanceTitle,
                    body = state.currentActivityGuidanceBody,
                    confidence = state.currentActivityGuidanceConfidence,
                    language = language,
                    primaryLabel = state.currentActivityGuidancePrimaryTask,
                    supportingLabels = state.currentActivityGuidanceSupportingTasks
                )
            }
        }
        if (state.showMentalExerciseGuidance) {
            item { DashboardActivityGuidanceItem(state)(this) }
        }
        if (state.showHealthCheckInSuggestion) {
            item { DashboardHealthCheckInItem(state)(this) }
        }
        item { DashboardMoodItem(strings, state)(this) }
        item {
            // The confidence label is looked up once and used in the sleep window line, which ends
            // with it and a figure such as 80%.
            val confidenceLabel = strings.get(StringKey.LABEL_CONFIDENCE, language)
            DashboardTextCard(
                strings.get(StringKey.LABEL_CIRCADIAN_PHASE, language),
                listOf(
                    strings.phaseLabel(state.circadianPhase, language),
                    "${strings.get(StringKey.LABEL_CRS, language)}: ${state.crsScore} ${state.crsLabel}",
                    "${strings.get(StringKey.LABEL_SLEEP_PRESSURE, language)}: ${state.sleepPressureLabel}",
                    "${strings.get(StringKey.LABEL_PREDICTED_SLEEP_WINDOW, language)}: ${state.predictedSleepWindow} " +
                        "($confidenceLabel ${state.sleepWindowConfidence}%)",
                    "${strings.get(StringKey.LABEL_CHRONOTYPE, language)}: ${strings.chronotypeLabel(state.chronotype, language)}",
                    "${strings.get(StringKey.LABEL_DATA_QUALITY, language)}: ${state.dataQualityLabel} (${state.dataQualityScore})"
                )
            )
        }
        item {
            // listOfNotNull drops the suggestion line entirely when suggestedBedtime is blank, so
            // the confidence figure never appears without a time. The explanation, reminder and
            // alarm lines follow, and DashboardTextCard removes any blanks among them.
            DashboardTextCard(
                strings.get(StringKey.LABEL_BEDTIME, language),
                listOfNotNull(
                    state.suggestedBedtime.takeIf { it.isNotBlank() }?.let {
                        "$it (${strings.get(StringKey.LABEL_CONFIDENCE, language)} ${state.bedtimeSuggestionConfidence}%)"
                    }
                ) + state.bedtimeSuggestionExplanation + listOf(state.bedtimeReminderSummary, state.nextAlarmSummary)
            )
        }
        // Insights appear only when the list is non-empty, so no card shows a title with nothing
        // under it.
        if (state.insights.isNotEmpty()) {
            item { DashboardTextCard(strings.get(StringKey.LABEL_QUICK_INSIGHTS, language), state.insights) }
        }
        // Each source becomes one line: its label followed by the available or unavailable text.
        if (state.sourceStatuses.isNotEmpty()) {
            item {
                DashboardTextCard(
                    strings.get(StringKey.LABEL_SOURCE_STATUS, language),
                    state.sourceStatuses.map { source ->
                        strings.dataSourceLabel(source.type, language) + ": " + strings.get(
                            if (source.available) StringKey.STATUS_AVAILABLE else StringKey.STATUS_UNAVAILABLE,
                            language
                        )
                    }
                )
            }
        }
    }
}

/**
 * A titled card of text lines; blank lines are left out.
 */
@Composable
private fun DashboardTextCard(title: String, lines: List<String>, progress: Float? = null) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            lines.filter { it.isNotBlank() }.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
            if (progress != null) {
                // Progress is clamped to 0..1 before drawing, so 1.3 draws as a full bar and -0.2
                // as an empty one.
                LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
