/*
 * Drives MainActivity's Inputs, Trends and Export tabs under Robolectric, seeding and reading the
 * app container's repository directly. Days are stored as DailySummarySnapshot rows counted back
 * from today. Each test reaches its tab by dismissing the first-run dialog and tapping the bottom
 * bar icon. Screen values are read from semantics text, including unmerged nodes, and each wait is
 * a Compose waitUntil of up to ten seconds, so assertions follow state that arrives
 * asynchronously.
 */
package com.garverex.app.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.garverex.app.GarveRexApplication
import com.garverex.app.MainActivity
import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.domain.model.DailySummarySnapshot
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J3, J4, J6: Inputs, Trends and Export, each reached from MainActivity through the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class InputsTrendsExportTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the application is read from the rule's activity only when the repository is
     * used.
     */
    private val repository get() = (compose.activity.application as GarveRexApplication).appContainer.repository
    private val today = LocalDate.now()
    /**
     * Matches text that is only a number, with an optional sign, followed by " min", such as "-12
     * min".
     */
    private val offsetText = SemanticsMatcher("offset") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("[+-]?\\d+ min").matches(it.text) }
    }

    /**
     * Searches unmerged nodes, so text inside merged parents still counts.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Past the first-run dialog ("Not now"), then the bottom bar's tab (icons only below 360 dp). */
    private fun openTab(label: String) {
        waitFor(hasText("Welcome to GarveRex"))
        compose.onNodeWithText("Not now").performClick()
        compose.onNodeWithContentDescription(label).performClick()
    }

    /**
     * Collects every text value of the matching unmerged nodes, in tree order.
     */
    private fun texts(matcher: SemanticsMatcher): List<String> =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun storeDays(days: LongRange) = runBlocking {
        // Each stored day is today minus it days; the fifth value, 60 + it, differs from day to
        // day.
        days.forEach {
            repository.saveDailySummarySnapshot(
                DailySummarySnapshot(today.minusDays(it), 600, 630, 30, 60 + it.toInt(), 210, 7.5, null, 60.0, 55, 50, 65, 70),
            )
        }
    }

    @Test
    fun savedInputsAreStoredAndMoveTheDashboardBioTime() {
        // Yesterday's check-in fills the form; saving stores today's beside it.
        runBlocking { repository.saveDailyInputs(DailyInputs(date = today.minusDays(1), fatigue = 70)) }
        // The first-run dialog waits for the Dashboard's first computed state.
        waitFor(hasText("Welcome to GarveRex"))
        val bioTimeBefore = texts(hasTestTag("dashboard_biotime")).single()
        // Offset text such as "-12 min" parses to -12 by taking what comes before the first space.
        val offsetBefore = texts(offsetText).single().substringBefore(" ").toInt()
        openTab("Inputs")
        compose.onNodeWithTag("inputs_bedtime").performTextInput("23:00")
        compose.onNodeWithTag("inputs_wake_time").performTextInput("07:00")
        // Sets the slider to 24 through its semantics action; the saved perceivedJetLag must equal
        // that value.
        compose.onNodeWithTag("inputs_slider:PERCEIVED_JET_LAG").performSemanticsAction(SemanticsActions.SetProgress) { it(24f) }
        compose.onNodeWithTag("inputs_note").performScrollTo().performTextInput("late flight")
        compose.onNodeWithTag("inputs_save").performScrollTo().performClick()

        // Polls until the save has reached the repository.
        compose.waitUntil(10_000) { runBlocking { repository.observeLatestInputs().first() } != null }
        val saved = runBlocking { repository.observeLatestInputs().first() }!!
        assertEquals(LocalTime.of(23, 0), saved.bedtime)
        assertEquals(LocalTime.of(7, 0), saved.wakeTime)
        assertEquals(24, saved.perceivedJetLag)
        assertEquals("late flight", saved.note)
        assertEquals(today, saved.date)
        // Fatigue was never changed on the form, so the 70 comes from yesterday's stored inputs.
        assertEquals(70, saved.fatigue)

        compose.onNodeWithContentDescription("Dashboard").performClick()
        compose.waitUntil(10_000) {
            // Waits for the offset to move by more than 2 minutes from its value before saving.
            texts(offsetText).singleOrNull()?.substringBefore(" ")?.toInt()?.let { abs(it - offsetBefore) > 2 } == true
        }
        assertNotEquals(bioTimeBefore, texts(hasTestTag("dashboard_biotime")).single())
    }

    @Test
    fun trendsOverTenStoredDaysShowSevenPointsForAWeekAndTenForAMonth() {
        // Trends is opened before any day is stored.
        openTab("Trends")
        val list = compose.onNodeWithTag("trends_screen")
        fun showsPoints(expected: Int) {
            list.performScrollToNode(hasTestTag("trend:crs"))
            compose.waitUntil(10_000) {
                // The chart's point count is read from the rowCount of its CollectionInfo.
                compose.onAllNodes(hasTestTag("trend:crs")).fetchSemanticsNodes()
                    .singleOrNull()?.config?.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount == expected
            }
        }
        // Days stored while Trends is open show in the default week with no chip tap.
        storeDays(0L..9L)
        // Ten days are stored, but the default window shows seven.
        showsPoints(7)
        list.performScrollToNode(hasTestTag("trends_window:30"))
        compose.onNodeWithTag("trends_window:30").performClick()
        // The 30-day window holds all ten stored days.
        showsPoints(10)
    }

    @Test
    fun exportGivesCsvAndJsonForExactlyTheDaysInRangeAndRejectsAMalformedDate() {
        storeDays(0L..9L)
        openTab("Export")
        // Four dates, from six days ago down to three days ago, oldest first; stored days 0 to 2
        // and 7 to 9 fall outside the range.
        val range = (6L downTo 3L).map { today.minusDays(it).toString() }
        compose.onNodeWithTag("export_start_date").performTextClearance()
        compose.onNodeWithTag("export_start_date").performTextInput(range.first())
        compose.onNodeWithTag("export_end_date").performTextClearance()
        compose.onNodeWithTag("export_end_date").performTextInput(range.last())

        compose.onNodeWithTag("export_csv").performScrollTo().performClick()
        waitFor(hasTestTag("export_csv_output"))
        val csv = texts(hasAnyAncestor(hasTestTag("export_csv_output")))
        // The first text under the output is the file name and the second is the file body.
        assertEquals("garverex_${range.first()}_${range.last()}.csv", csv[0])
        val rows = csv[1].lines()
        assertTrue(rows[0].startsWith("\"date\","))
        // The first field of each data row, with quotes trimmed, must list exactly the range's
        // dates in order.
        assertEquals(range, rows.drop(1).map { it.substringBefore(",").trim('"') })

        compose.onNodeWithTag("export_json").performScrollTo().performClick()
        waitFor(hasTestTag("export_json_output"))
        val json = texts(hasAnyAncestor(hasTestTag("export_json_output")))
        assertEquals("garverex_${range.first()}_${range.last()}.json", json[0])
        // Every "date" value in the JSON body, in order, must equal the range.
        assertEquals(range, Regex("\"date\":\"([0-9-]+)\"").findAll(json[1]).map { it.groupValues[1] }.toList())

        compose.onNodeWithTag("export_start_date").performScrollTo().performTextClearance()
        // Day-first dates with slashes instead of YYYY-MM-DD.
        compose.onNodeWithTag("export_start_date").performTextInput("01/12/2026")
        compose.onNodeWithTag("export_csv").performScrollTo().performClick()
        waitFor(hasText("Please use YYYY-MM-DD dates."))
        // The earlier CSV stays as it was.
        assertEquals(csv, texts(hasAnyAncestor(hasTestTag("export_csv_output"))))
    }
}
