package com.garverex.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: the launcher activity opens the shell on the Dashboard; the first-run dialog shows once and its confirm opens Inputs. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheDashboardAndTheFirstRunDialogOpensInputs() {
        // The texts asserted here are English, so this test needs English as the active language.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Welcome to GarveRex")).fetchSemanticsNodes().isNotEmpty() }
        // The top bar names the route (the bottom bar shows icons only below 360 dp).
        compose.onNodeWithText("Dashboard").assertExists()
        compose.onNodeWithText("Start calibration").performClick()
        // Inputs appearing while Dashboard disappears shows that the confirm changed the route,
        // not just closed the dialog.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Inputs")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Welcome to GarveRex").assertDoesNotExist()
        compose.onNodeWithText("Dashboard").assertDoesNotExist()

        // The dialog shows once: a restarted activity opens without it.
        compose.activityRule.scenario.recreate()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Inputs")).fetchSemanticsNodes().isNotEmpty() }
        // Advancing the clock 3 s lets a delayed dialog appear before its absence is asserted.
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNodeWithText("Welcome to GarveRex").assertDoesNotExist()
    }
}
