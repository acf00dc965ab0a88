/*
 * Draws the trends screen as one lazy list: a row of window chips, then a feeling-timeline card if
 * there are any entries, then one line-chart card per series in a fixed order. TrendsScreen turns
 * TrendUiState into ((id, title), points) entries. Titles come from LocalStrings where a StringKey
 * exists and from trendSeriesTitle where it does not. TrendSeriesCard then scales each series into
 * its own canvas. The screen keeps no state of its own. The highlighted chip follows
 * state.selectedWindowDays, and clicks only go out through onSelectWindow, so the highlight moves
 * only when the caller updates the state.
 */
package com.garverex.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.TrendPoint
import com.garverex.app.presentation.state.TrendUiState
import com.garverex.app.ui.localisation.LocalStrings

/**
 * Trends over the chosen window (today, 7 or 30 days): the feeling timeline and one line per
 * series. Choosing a window calls [onSelectWindow] with its length in days.
 */
@Composable
fun TrendsScreen(
    state: TrendUiState,
    onSelectWindow: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Strings and language are read once per composition and reused for every chip, title and mood
    // label below.
    val strings = LocalStrings.current
    val language = state.activeLanguage
    // The day count is used three ways: it is compared with selectedWindowDays, passed to
    // onSelectWindow, and put into the chip's test tag, e.g. "trends_window:7".
    val windows = listOf(
        1 to StringKey.ACTION_TODAY,
        7 to StringKey.ACTION_LAST_7_DAYS,
        30 to StringKey.ACTION_LAST_30_DAYS
    )
    // `a to b to c` nests from the left, so each entry is Pair(Pair(id, title), points). The id
    // only feeds the "trend:$id" test tag. Mood titles join two strings with ": ". The order of
    // this list is the order of the cards.
    val series = listOf(
        "bio_time_offset" to strings.get(StringKey.LABEL_BIO_TIME, language) to state.bioTimeOffsetTrend,
        "crs" to strings.get(StringKey.LABEL_CRS, language) to state.crsTrend,
        "sleep_midpoint" to trendSeriesTitle("sleep_midpoint", language) to state.sleepMidpointTrend,
        "sleep_duration" to trendSeriesTitle("sleep_duration", language) to state.sleepDurationTrend,
        "light_exposure" to trendSeriesTitle("light_exposure", language) to state.lightExposureTrend,
        "activity_timing" to trendSeriesTitle("activity_timing", language) to state.activityTimingTrend,
        "mood_valence" to "${strings.get(StringKey.LABEL_MOOD, language)}: ${strings.get(StringKey.LABEL_VALENCE, language)}" to state.moodValenceTrend,
        "mood_energy" to "${strings.get(StringKey.LABEL_MOOD, language)}: ${strings.get(StringKey.LABEL_ENERGY, language)}" to state.moodEnergyTrend,
        "mood_stability" to "${strings.get(StringKey.LABEL_MOOD, language)}: ${strings.get(StringKey.LABEL_STABILITY, language)}" to state.moodStabilityTrend
    )

    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("trends_screen"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The chip row is always the first item, even when every series is empty.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is selected only when its days equal selectedWindowDays exactly; any
                // other value leaves all three chips unselected.
                windows.forEach { (days, key) ->
                    FilterChip(
                        selected = state.selectedWindowDays == days,
                        onClick = { onSelectWindow(days) },
                        label = { Text(strings.get(key, language)) },
                        modifier = Modifier.testTag("trends_window:$days")
                    )
                }
            }
        }
        // The timeline card is left out entirely when there are no entries, whereas every series
        // card below is always shown.
        if (state.feelingTimeline.isNotEmpty()) {
            item {
                Card(modifier = Modifier.fillMaxWidth().testTag("trends_feeling_timeline")) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // "feeling_timeline" matches no named branch of trendSeriesTitle, so it
                        // takes that function's else branch.
                        Text(trendSeriesTitle("feeling_timeline", language), style = MaterialTheme.typography.titleMedium)
                        state.feelingTimeline.forEach { entry ->
                            Text("${entry.dateLabel}: ${entry.headline}", style = MaterialTheme.typography.bodyMedium)
                            // Each driver becomes its own bullet line under the entry's headline;
                            // an entry with no drivers shows only the headline.
                            entry.drivers.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            }
        }
        // Destructures the nested pair from the series list into the id and title.
        series.forEach { (named, points) ->
            val (id, title) = named
            // Each series gets its own lazy item even when it has no points, in which case its
            // canvas stays blank.
            item { TrendSeriesCard(id, title, points) }
        }
    }
}

/**
 * One series as a line; its semantics carry the title and the number of points.
 */
@Composable
private fun TrendSeriesCard(id: String, title: String, points: List<TrendPoint>) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            // The colour is read here because MaterialTheme.colorScheme is a composable read and
            // the Canvas draw lambda is not composable.
            val lineColor = MaterialTheme.colorScheme.primary
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .testTag("trend:$id")
                    .semantics {
                        contentDescription = title
                        // rowCount is the point count, so an empty series reports 0 rows while
                        // still carrying its title.
                        collectionInfo = CollectionInfo(rowCount = points.size, columnCount = 1)
                    }
            ) {
                // minOf and maxOf throw on an empty list, so drawing stops here first.
                if (points.isEmpty()) return@Canvas
                val min = points.minOf { it.value }
                val max = points.maxOf { it.value }
                // A flat series has max equal to min, which would divide by zero. Using 1 instead
                // puts every point on the bottom edge, because value minus min is 0 for all of
                // them.
                val span = (max - min).takeIf { it > 0f } ?: 1f
                // Points are spread evenly from the left edge to the right edge, e.g. 5 points on
                // 400 px give step 100 and x values 0, 100, 200, 300 and 400. A single point gets
                // step 0 and sits at x 0.
                val step = if (points.size > 1) size.width / (points.size - 1) else 0f
                // y is flipped so that min sits on the bottom edge and max on the top edge. For
                // example, with min 2, max 6 and a height of 72 px, the value 4 lands at y 36.
                val offsets = points.mapIndexed { index, point ->
                    Offset(index * step, size.height - (point.value - min) / span * size.height)
                }
                // n points give n − 1 segments, so a single point draws no line and shows only its
                // circle.
                offsets.zipWithNext { a, b -> drawLine(lineColor, a, b, strokeWidth = 4f) }
                // Circles are drawn after the lines so they sit on top of them.
                offsets.forEach { drawCircle(lineColor, radius = 5f, center = it) }
            }
            // Shows the last point's label, or its value to one decimal in the default locale when
            // the label is blank, e.g. 6.04 becomes "6.0". Nothing is shown when there are no
            // points.
            points.lastOrNull()?.let { last ->
                Text(
                    last.label.ifBlank { "%.1f".format(last.value) },
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Titles that have no StringKey, in the four languages.
 */
private fun trendSeriesTitle(id: String, language: LocalisationLanguage): String =
    when (id) {
        "sleep_midpoint" -> when (language) {
            // Each inner `when` lists every LocalisationLanguage with no else, so adding a
            // language needs a branch in all five of them.
            LocalisationLanguage.CZECH -> "Střed spánku"
            LocalisationLanguage.HUNGARIAN -> "Alvás középpontja"
            LocalisationLanguage.SPANISH -> "Punto medio del sueño"
            LocalisationLanguage.ENGLISH -> "Sleep midpoint"
        }
        "sleep_duration" -> when (language) {
            LocalisationLanguage.CZECH -> "Délka spánku"
            LocalisationLanguage.HUNGARIAN -> "Alvás hossza"
            LocalisationLanguage.SPANISH -> "Duración del sueño"
            LocalisationLanguage.ENGLISH -> "Sleep duration"
        }
        "light_exposure" -> when (language) {
            LocalisationLanguage.CZECH -> "Expozice světlu"
            LocalisationLanguage.HUNGARIAN -> "Fényexpozíció"
            LocalisationLanguage.SPANISH -> "Exposición a la luz"
            LocalisationLanguage.ENGLISH -> "Light exposure"
        }
        "activity_timing" -> when (language) {
            LocalisationLanguage.CZECH -> "Načasování aktivity"
            LocalisationLanguage.HUNGARIAN -> "Aktivitás időzítése"
            LocalisationLanguage.SPANISH -> "Momento de la actividad"
            LocalisationLanguage.ENGLISH -> "Activity timing"
        }
        else -> when (language) {
            // Every id not named above falls through to here; the only other id this file passes
            // is "feeling_timeline".
            LocalisationLanguage.CZECH -> "Časová osa pocitů"
            LocalisationLanguage.HUNGARIAN -> "Érzések idővonala"
            LocalisationLanguage.SPANISH -> "Cronología de sensaciones"
            LocalisationLanguage.ENGLISH -> "Feeling timeline"
        }
    }
