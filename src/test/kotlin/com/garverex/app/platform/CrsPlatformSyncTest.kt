package com.garverex.app.platform

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.garverex.app.GarveRexApplication
import com.garverex.app.data.preferences.garveRexSettingsDataStore
import com.garverex.app.MainActivity
import com.garverex.app.domain.model.CrsPlatformSyncState
import com.garverex.stubs.CrsPlatformStandIn
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The Settings card's CRS platform flow in MainActivity against the platform stand-in: the browser's
 * part (following the authorize URL) is a plain HTTP request that does not follow the redirect.
 */
@RunWith(RobolectricTestRunner::class)
class CrsPlatformSyncTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: GarveRexApplication = ApplicationProvider.getApplicationContext()
    private val platform = CrsPlatformStandIn()

    @After
    fun stopPlatform() = platform.close()

    @Test
    fun connectPullsSyncPushesTodayAndDisconnectClearsTheToken() {
        // Puts a day on the platform account before the app connects, so the connect flow has a
        // snapshot to pull.
        uploadFromAnotherDevice(bioTime = "03:17")
        val activity = openCrsCard()

        // Delivers the redirect to the running activity, as the browser would after authorization.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(connect())))
        awaitUntil { crsState().connected && crsState().latestBiotimeSnapshot != null }
        assertEquals(LocalTime.of(3, 17), crsState().latestBiotimeSnapshot!!.anchorBioTime)
        awaitUntil { compose.onAllNodes(hasText("a pulled BioTime snapshot is available", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // Today's summary is what the Dashboard stores; Sync now sends it and pulls again. The shell's
        // silent sync may send today too, at any moment: what Sync now did is told by its status.
        awaitUntil { runBlocking { app.appContainer.repository.getDailySummarySnapshots(today(), today()) }.isNotEmpty() }
        // Counted just before Sync now, since the silent sync may already have sent days.
        val sentBefore = platform.daysOf(CLIENT_ID).size
        clickCard("crs_sync")
        awaitUntil { textCount("CRS platform sync completed.") > 0 }
        assertTrue(platform.daysOf(CLIENT_ID).size > sentBefore)
        val uploaded = platform.daysOf(CLIENT_ID).last().fields
        assertEquals(today().toString(), uploaded["date"])
        // The pulled snapshot's anchor equals the BiologicalTime just sent, so Sync now pulled
        // after pushing.
        assertEquals(LocalTime.parse(uploaded["BiologicalTime"]), crsState().latestBiotimeSnapshot!!.anchorBioTime)

        clickCard("crs_disconnect")
        awaitUntil { !crsState().connected }
        // Counted after disconnect: a Sync now without a token must add no uploads.
        val sentConnected = platform.daysOf(CLIENT_ID).size
        clickCard("crs_sync")
        awaitUntil { textCount("CRS platform is not connected yet.") > 0 }
        assertEquals(sentConnected, platform.daysOf(CLIENT_ID).size)
    }

    @Test
    fun redirectWithAnotherStateIsRefused() {
        val activity = openCrsCard()
        // Keeps the issued code but replaces the state value with 32 zeros, so it no longer
        // matches what Connect sent.
        val redirect = connect().replace(Regex("state=[^&]*"), "state=" + "0".repeat(32))

        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        val message = "CRS platform authorization state did not match. Please try again."
        awaitUntil { crsState().lastError == message }
        assertFalse(crsState().connected)
        // The message is counted only after the list has been scrolled to the connect button.
        compose.onNodeWithTag("settings_list").performScrollToNode(hasTestTag("crs_connect"))
        assertTrue(textCount(message) > 0)
    }

    // MainActivity on the Settings screen (first-run dialog already seen), platform sync switched on
    // and the stand-in's base URL and a client's credentials entered in the CRS platform card.
    private fun openCrsCard(): ActivityController<MainActivity> {
        // The settings store outlives each test's application: start from the defaults.
        runBlocking { app.garveRexSettingsDataStore.edit { it.clear() } }
        // commit rather than apply, so the flag is written before the activity is built and the
        // first-run dialog stays away.
        app.getSharedPreferences("garverex_onboarding", Context.MODE_PRIVATE).edit()
            .putBoolean("first_run_onboarding_complete", true).commit()
        // setup takes the activity through create, start and resume, so the Compose content exists
        // before it is queried.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithContentDescription("Settings").performClick()
        val list = compose.onNodeWithTag("settings_list")
        list.performScrollToNode(hasTestTag("toggle:CRS platform sync"))
        compose.onNodeWithTag("toggle:CRS platform sync").performClick()
        // Waits until the toggle's value has reached the stored settings before the card's fields
        // are edited.
        awaitUntil { runBlocking { app.appContainer.repository.observeSettings().first() }.platformSyncEnabled }
        list.performScrollToNode(hasTestTag("crs_base_url"))
        compose.onNodeWithTag("crs_base_url").performTextReplacement(platform.baseUrl)
        list.performScrollToNode(hasTestTag("crs_client_id"))
        compose.onNodeWithTag("crs_client_id").performTextReplacement(CLIENT_ID)
        list.performScrollToNode(hasTestTag("crs_client_secret"))
        compose.onNodeWithTag("crs_client_secret").performTextReplacement("secret-1")
        return activity
    }

    // Connect opens the authorize URL in the browser; the stand-in answers it with the redirect.
    private fun connect(): String {
        clickCard("crs_connect")
        var opened: Intent? = null
        awaitUntil {
            // nextStartedActivity removes each intent it returns, so the first VIEW intent is kept
            // across polls and other intents are dropped.
            opened = opened ?: shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
            opened != null
        }
        val authorizeUrl = opened!!.data.toString()
        // If this fails, the URL itself is the assertion message.
        assertTrue(authorizeUrl, authorizeUrl.startsWith(platform.baseUrl + "/connect/authorize.php?"))
        return redirectOf(authorizeUrl)
    }

    private fun clickCard(tag: String) {
        compose.onNodeWithTag("settings_list").performScrollToNode(hasTestTag(tag))
        // The card is taller than the screen: its buttons are pressed through their click action.
        compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun crsState(): CrsPlatformSyncState =
        runBlocking { app.appContainer.repository.observeCrsPlatformSyncState().first() }

    private fun today() = LocalDate.now()

    /**
     * Idles Compose before each check; after 15 seconds it fails and puts the current CRS state in
     * the message.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out: " + crsState() }
            Thread.sleep(20)
        }
    }

    /**
     * hasText matches whole text by default, so this counts only nodes whose text equals the
     * string in full.
     */
    private fun textCount(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    // The same platform account used from elsewhere earlier: one day uploaded through the wire.
    private fun uploadFromAnotherDevice(bioTime: String) {
        val code = Uri.parse(
            redirectOf("${platform.baseUrl}/connect/authorize.php?client_id=$CLIENT_ID&redirect_uri=garverex%3A%2F%2Foauth%2Fcrs"),
        ).getQueryParameter("code")
        // Trades the code for an access token at the token endpoint, using a form-encoded body.
        val token = JSONObject(
            request(
                "/connect/token.php",
                "grant_type=authorization_code&code=$code&client_id=$CLIENT_ID&client_secret=s&redirect_uri=garverex%3A%2F%2Foauth%2Fcrs",
            ),
        ).getString("access_token")
        // The day is sent as JSON under the bearer token; its BiologicalTime is what the app later
        // pulls.
        request("/api/upload_daily.php", """{"date":"2026-01-01","BiologicalTime":"$bioTime"}""", token)
    }

    private fun redirectOf(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header can be read.
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return connection.getHeaderField("Location").also { connection.disconnect() }
    }

    private fun request(path: String, body: String, token: String? = null): String {
        val connection = URL(platform.baseUrl + path).openConnection() as HttpURLConnection
        connection.doOutput = true
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // Writing a body with doOutput set makes HttpURLConnection send a POST.
        connection.outputStream.use { it.write(body.toByteArray()) }
        // The response body comes back as text; an error status makes reading the input stream
        // throw.
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    private companion object {
        /**
         * One client id serves both the direct upload and the card, so daysOf counts uploads from
         * both.
         */
        const val CLIENT_ID = "garverex-test"
    }
}
