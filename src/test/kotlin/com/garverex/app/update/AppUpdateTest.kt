/*
 * Checks SettingsViewModel's update check and AppUpdateInstaller's download and install against a
 * local site. serve writes update.json and an APK into a temporary folder that UpdateSiteStandIn
 * serves under site.baseUrl, and a system property points the app's container at that address.
 * checkForUpdate starts a check and polls the ui state until it settles, while await idles the
 * main looper between polls so work posted there can run. The property must be set before the
 * container is built, and the collector keeps the state flowing for the whole test.
 */
package com.garverex.app.update

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import com.garverex.app.di.DefaultAppContainer
import com.garverex.app.presentation.state.AppUpdateUiState
import com.garverex.app.presentation.viewmodel.SettingsViewModel
import com.garverex.app.util.AppUpdateInstaller
import com.garverex.stubs.UpdateSiteStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings' update check, download and install against the update-site stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val folder: File = Files.createTempDirectory("update-site").toFile()
    private val site = UpdateSiteStandIn(folder)
    /**
     * Byte i holds i truncated to a byte, a repeating pattern, so a short or reordered download
     * fails the array comparison.
     */
    private val apkBytes = ByteArray(200_000) { it.toByte() }
    /**
     * Collects settingsUiState through the whole test so the .value the assertions read keeps
     * following the view model. It is cancelled in tearDown.
     */
    private val collector = CoroutineScope(Dispatchers.Main)
    private lateinit var viewModel: SettingsViewModel

    @Before
    fun setUp() {
        // the container reads this before BuildConfig's (blank) page URL
        System.setProperty("garverex.updatePageUrl", site.baseUrl)
        // Built only after the property is set, so the container picks up the local site.
        viewModel = SettingsViewModel(DefaultAppContainer(app).repository)
        collector.launch { viewModel.settingsUiState.collect {} }
    }

    @After
    fun tearDown() {
        // Stops the collector before the site and property go away, then deletes the served files.
        collector.cancel()
        site.close()
        System.clearProperty("garverex.updatePageUrl")
        folder.deleteRecursively()
    }

    private fun serve(versionCode: Int, versionName: String) {
        // A versionCode of 76 counts as newer than the installed build and 75 does not. apkUrl is
        // relative and ends up resolved against site.baseUrl, as the download URL check shows.
        File(folder, "update.json").writeText(
            """{"versionCode": $versionCode, "versionName": "$versionName", "apkUrl": "GarveRex-$versionName.apk", "notes": "Steadier bedtime suggestions."}"""
        )
        File(folder, "GarveRex-$versionName.apk").writeBytes(apkBytes)
    }

    /**
     * Each round idles the main looper, returns the first non-null result, fails once 20 seconds
     * have passed, and sleeps 20 ms so background work can move on.
     */
    private fun <T : Any> await(what: String, poll: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            poll()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun checkForUpdate(): AppUpdateUiState {
        viewModel.checkForAppUpdate()
        return await("check") {
            // Settled means a check time is recorded and no check is running, so a failed check
            // must also record its time.
            viewModel.settingsUiState.value.appUpdateState.takeIf { it.lastCheckedEpochMillis != null && !it.isChecking }
        }
    }

    @Test
    fun newerVersionIsShownDownloadedAndHandedToTheInstaller() {
        serve(76, "1.0.75")
        val state = checkForUpdate()
        assertTrue(state.updateAvailable)
        assertEquals("1.0.75", state.latestVersionName)
        assertEquals("Steadier bedtime suggestions.", state.releaseNotes)
        assertEquals("GarveRex update 1.0.75 is available.", state.statusMessage)
        assertEquals("${site.baseUrl}/GarveRex-1.0.75.apk", state.downloadUrl)

        // as the shell does: start the download, poll it, then open the installer; the screen may
        // be rebuilt between the start and the poll, with an installer of its own
        val id = AppUpdateInstaller(app).startDownload(downloadUrl = state.downloadUrl!!, versionName = state.latestVersionName).getOrThrow()
        // A second instance shows that the status and the installer can be reached from the
        // download id alone.
        val installer = AppUpdateInstaller(app)
        val done = await("download") {
            // InProgress maps to null to keep polling. Any other status, failure included, ends
            // the wait, and the assertion prints it.
            when (val status = installer.queryDownload(id)) {
                is AppUpdateInstaller.DownloadStatus.InProgress -> null
                else -> status
            }
        }
        assertTrue(done.toString(), done is AppUpdateInstaller.DownloadStatus.Successful)
        assertTrue(installer.openInstaller(id).isSuccess)

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer receives a FileProvider content URI for the file under cacheDir/updates,
        // not a file path.
        assertEquals("content://com.garverex.app.fileprovider/updates/GarveRex-1.0.75.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The read grant lets the package installer open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(intent.data, (done as AppUpdateInstaller.DownloadStatus.Successful).uri)
        assertArrayEquals(apkBytes, File(app.cacheDir, "updates/GarveRex-1.0.75.apk").readBytes())
    }

    @Test
    fun currentVersionReportsNoUpdate() {
        serve(75, "1.0.74")
        val state = checkForUpdate()
        assertFalse(state.updateAvailable)
        assertEquals("GarveRex is already on the latest available build.", state.statusMessage)
    }

    @Test
    fun stoppedSiteReportsTheFailure() {
        serve(76, "1.0.75")
        // Closing the site before the check makes the connection fail.
        site.close()
        val state = checkForUpdate()
        assertFalse(state.updateAvailable)
        assertNull(state.latestVersionName)
        // the connection error's own message, as the view model shows it
        assertTrue(state.statusMessage.orEmpty(), state.statusMessage.orEmpty().contains("refused"))
    }
}
