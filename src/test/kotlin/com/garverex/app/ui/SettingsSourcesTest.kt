/*
 * Drives the app end to end under Robolectric: each test starts MainActivity, reaches Settings or
 * Sources through the bottom bar's content descriptions, acts on rows found by test tag inside a
 * scrolling list, and then checks the screen, the SettingsDataStore or the repository. launch
 * resets the onboarding flag and four settings before every start, because stored values carry
 * over from test to test. openTab and inList both wait for their target before touching it, so the
 * first lookup after a start or a language change does not run ahead of the composition. Two tests
 * start MainActivity a second time to prove that a choice was read back from storage.
 */
package com.garverex.app.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garverex.app.GarveRexApplication
import com.garverex.app.MainActivity
import com.garverex.app.data.preferences.SettingsDataStore
import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.ThemeMode
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Settings and Sources jobs, each driven from MainActivity through the bottom bar and the Settings list. */
@RunWith(RobolectricTestRunner::class)
class SettingsSourcesTest {
    /**
     * An empty rule owns no activity: the tests start MainActivity through ActivityScenario, and
     * the rule finds whatever Compose content is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Writes to the same store the running activity reads, so values set here decide what the
     * screens show.
     */
    private val settings = SettingsDataStore(context)
    /**
     * A getter, so each use reads the container of the live application: data saved through it is
     * the data the app's reset has to clear.
     */
    private val repository get() = (context as GarveRexApplication).appContainer.repository

    /** The settings store outlives a test in this JVM: every test starts from the same values. */
    private fun launch(lightSensorEnabled: Boolean = true): ActivityScenario<MainActivity> {
        // commit writes synchronously, so the key is already true when the activity starts and
        // reads it.
        context.getSharedPreferences("garverex_onboarding", Context.MODE_PRIVATE).edit()
            .putBoolean("first_run_onboarding_complete", true).commit()
        // runBlocking returns only after every write has finished, so the activity never starts
        // with half-reset settings. Retention 30 is the choice at index 1, which the Czech test
        // expects selected; index 2 stores 90.
        runBlocking {
            settings.setLanguage(LocalisationLanguage.ENGLISH)
            settings.setThemeMode(ThemeMode.SYSTEM)
            settings.setRetentionDays(30)
            settings.setSourceEnabled(DataSourceType.LIGHT_SENSOR, lightSensorEnabled)
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls for up to 15 seconds until at least one node matches. A plain onNode lookup would fail
     * at once if the composition had not produced the node yet.
     */
    private fun waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** The bottom bar shows icons only on this narrow screen; each icon carries its localised label. */
    private fun openTab(label: String) {
        // Waiting matters most after a language change, when the old labels disappear and the new
        // ones arrive a frame or more later.
        waitFor(hasContentDescription(label))
        compose.onNodeWithContentDescription(label).performClick()
    }

    /**
     * Rows off screen are not composed, so performScrollToNode scrolls the list until the tagged
     * row exists, and only then is it looked up. Tags carry the localised label, as in
     * "choice:<label>:<index>" or "toggle:<label>", so the same row has another tag in Czech.
     */
    private fun inList(list: String, tag: String): SemanticsNodeInteraction {
        waitFor(hasTestTag(list))
        compose.onNodeWithTag(list).performScrollToNode(hasTestTag(tag))
        return compose.onNodeWithTag(tag)
    }

    @Test
    fun czechTurnsTheBarAndSettingsCzechAndSurvivesARestart() {
        launch().use {
            openTab("Settings")
            inList("settings_list", "choice:Language:1").performClick()
            waitFor(hasContentDescription("Nastavení"))
            listOf("Přehled", "Zdroje").forEach { compose.onNodeWithContentDescription(it).assertExists() }
            compose.onNodeWithText("Nastavení").assertExists() // top bar title
            inList("settings_list", "toggle:Světelný senzor").assertExists()
            inList("settings_list", "choice:Doba uchování:1").assertIsSelected()
        }
        // Started directly rather than through launch, which would set the language back to
        // English before the check.
        ActivityScenario.launch(MainActivity::class.java).use {
            // The Dashboard's bar follows the dashboard's language, read back from the store.
            openTab("Nastavení")
            inList("settings_list", "choice:Jazyk:1").assertIsSelected()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkThemeModeDrawsTheDarkScheme() {
        launch().use { scenario ->
            openTab("Settings")
            // With ThemeMode.SYSTEM the window draws mostly light here. The DARK choice is found
            // by its enum ordinal, so the tag follows the order of ThemeMode.
            assertTrue(scenario.brightness() > 0.6)
            inList("settings_list", "choice:Theme mode:${ThemeMode.DARK.ordinal}").performClick()
            compose.waitUntil(15_000) { scenario.brightness() < 0.3 }
        }
    }

    /** Mean brightness (0..1) of the activity's window as drawn. */
    private fun ActivityScenario<MainActivity>.brightness(): Double {
        // The value is set inside onActivity's callback and carried out through this variable.
        var mean = 0.0
        onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // Each pixel scores (red + green + blue) / 765, and 765 is 3 × 255, so white scores
            // 1.0 and black 0.0. Mid grey (128, 128, 128) scores 384 / 765 ≈ 0.50. Alpha is
            // ignored, and the scores are averaged over every pixel.
            mean = pixels.sumOf { (Color.red(it) + Color.green(it) + Color.blue(it)) / 765.0 } / pixels.size
        }
        return mean
    }

    @Test
    fun resetLocalDataClearsStoredInputsAndSummaries() {
        // A day two days back. The snapshot query later asks for exactly this one-day range.
        val day = LocalDate.now().minusDays(2)
        runBlocking {
            repository.saveDailyInputs(DailyInputs(date = day, note = "before reset"))
            repository.saveDailySummarySnapshot(
                DailySummarySnapshot(
                    date = day, standardTimeMinutes = 600, displayedBioTimeMinutes = 570, bioTimeOffsetMinutes = -30,
                    crsScore = 60, sleepMidpointMinutes = 210, sleepDurationHours = 7.5, lightExposureScore = null,
                    activityTimingScore = 60.0, moodValence = 55, moodEnergy = 50, moodStability = 65, dataQualityScore = 70,
                )
            )
        }
        launch().use {
            openTab("Settings")
            // This row is found by its text, not by a tag.
            compose.onNodeWithTag("settings_list").performScrollToNode(hasText("Reset local data"))
            compose.onNodeWithText("Reset local data").performClick()
            // The status is set once the reset has finished (polling only the store would not run the main looper).
            waitFor(hasText("Local data reset."))
            // The latest-inputs flow first emits null once no inputs remain.
            assertEquals(null, runBlocking { repository.observeLatestInputs().first() })
            assertTrue(runBlocking { repository.getDailySummarySnapshots(day, day) }.isEmpty())
        }
    }

    @Test
    fun chosenRetentionDaysAreStored() {
        launch().use {
            openTab("Settings")
            inList("settings_list", "choice:Retention period:2").performClick()
            // Waiting for the row to show as selected ensures the click has been handled before
            // the store is read.
            waitFor(hasTestTag("choice:Retention period:2") and isSelected())
            // Index 2 of the retention choices is stored as 90 days.
            assertEquals(90, runBlocking { settings.settingsFlow.first().retentionDays })
        }
    }

    @Test
    fun enabledLightSensorWithReadingsIsAvailableOnSources() {
        // Registers a light sensor with the shadow SensorManager so that the app finds one, which
        // the status shows as "Available".
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        shadowOf(sensorManager).addSensor(light)
        val lightStatus = hasTestTag("source_status:LIGHT_SENSOR")
        // Starts with the source off, so the status goes from "Disabled" to "Enabled" only through
        // the Settings toggle.
        launch(lightSensorEnabled = false).use {
            openTab("Sources")
            inList("sources_list", "source_status:LIGHT_SENSOR")
            waitFor(lightStatus and hasText("Disabled · Available"))
            openTab("Settings")
            inList("settings_list", "toggle:Light sensor").performClick()
            openTab("Sources")
            waitFor(lightStatus and hasText("Enabled · Available"))
            // Sends one reading of 500 at timestamp 1 to every registered listener. This works
            // only while the source is enabled and the app is listening.
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(floatArrayOf(500f)).setTimestamp(1L).build()
            )
        }
        // A new launch refreshes the statuses: the reading shows as the light source's last sync.
        ActivityScenario.launch(MainActivity::class.java).use {
            openTab("Sources")
            inList("sources_list", "source:LIGHT_SENSOR")
            // Matches any text beginning "Last sync:" inside the light source's row. The wait ends
            // once one of them no longer reads "Last sync: Never".
            val lastSync = hasAnyAncestor(hasTestTag("source:LIGHT_SENSOR")) and hasText("Last sync:", substring = true)
            compose.waitUntil(15_000) {
                compose.onAllNodes(lastSync).fetchSemanticsNodes().any {
                    it.config[SemanticsProperties.Text].first().text != "Last sync: Never"
                }
            }
            compose.onNode(lightStatus).assertExists()
            // Exactly one node carries the enabled status, so the row was not shown twice.
            assertEquals(1, compose.onAllNodes(lightStatus and hasText("Enabled · Available")).fetchSemanticsNodes().size)
        }
    }
}
