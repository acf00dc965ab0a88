/*
 * Checks the lock-screen notification posted by LockScreenBioTimeRefreshReceiver. refreshWith
 * writes the privacy choice and privacy mode to SettingsDataStore, sends the refresh broadcast,
 * and waits until notification 4126 shows the text expected for that choice. One test runs the
 * modes in turn: full details, BioTime only, hidden details, and finally off. The texts are
 * compared with BioTimeSurfaceSnapshotLoader's snapshot, and alarms are found by their saved
 * intent's action. Each refresh replaces the notification under the same id, so the order of the
 * steps matters.
 */
package com.garverex.app.widget

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garverex.app.LockScreenBioTimeRefreshReceiver
import com.garverex.app.data.preferences.SettingsDataStore
import com.garverex.app.domain.model.LockScreenBioTimePrivacy
import com.garverex.app.util.BioTimeSurfaceSnapshotLoader
import com.garverex.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J12: the refresh broadcast posts the lock-screen BioTime notification by its privacy setting, or removes it. */
@RunWith(RobolectricTestRunner::class)
class LockScreenBioTimeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val settings = SettingsDataStore(context)
    /**
     * The text shown both in the hidden-details mode and in every public version.
     */
    private val hidden = "GarveRex details stay hidden on the lock screen."

    /**
     * The predicate is needed because the notification from the previous step stays under the same
     * id until it is replaced. Waiting only for non-null would return the stale one.
     */
    private fun refreshWith(privacy: LockScreenBioTimePrivacy, privacyMode: Boolean, expectedText: (String) -> Boolean): Notification {
        runBlocking { settings.setLockScreenBioTimePrivacy(privacy); settings.setPrivacyMode(privacyMode) }
        context.sendBroadcast(LockScreenBioTimeRefreshReceiver.createIntent(context))
        waitFor("$privacy notification") {
            notifications.getNotification(4126)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.let(expectedText) == true
        }
        return notifications.getNotification(4126)
    }

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    @Test
    fun refreshShowsFullBioTimeOnlyOrHiddenDetailsAndRemovesTheNotificationWhenOff() {
        runBlocking { settings.setLockScreenBioTimeEnabled(true) }
        val snapshot = runBlocking { BioTimeSurfaceSnapshotLoader.load(context) }

        // In full mode the phase, CRS and mood are joined with "  |  ".
        val full = refreshWith(LockScreenBioTimePrivacy.SHOW_FULL, privacyMode = true) { it.contains("  |  ") }
        assertEquals("${snapshot.phase}  |  ${snapshot.crs}  |  ${snapshot.mood}", full.text(Notification.EXTRA_TEXT))
        assertTrue(full.text(Notification.EXTRA_TITLE)!!.startsWith("BioTime now "))
        assertTrue(full.text(Notification.EXTRA_BIG_TEXT)!!.contains(snapshot.sleepWindow))
        // Privacy mode still hides the details on a secure lock screen.
        assertEquals(Notification.VISIBILITY_PRIVATE, full.visibility)
        assertEquals(hidden, full.publicVersion.text(Notification.EXTRA_TEXT))
        // A posted notification comes with a scheduled refresh alarm.
        assertTrue(alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == "com.garverex.app.action.REFRESH_LOCK_SCREEN_BIOTIME" })

        val bioTimeOnly = refreshWith(LockScreenBioTimePrivacy.SHOW_BIO_TIME_ONLY, privacyMode = false) { it.startsWith("Standard time ") }
        assertTrue(bioTimeOnly.text(Notification.EXTRA_BIG_TEXT)!!.startsWith("Standard time "))
        assertTrue(!bioTimeOnly.text(Notification.EXTRA_BIG_TEXT)!!.contains(snapshot.sleepWindow))
        // Without privacy mode the BioTime-only notification is public and has no public version.
        assertEquals(Notification.VISIBILITY_PUBLIC, bioTimeOnly.visibility)
        assertNull(bioTimeOnly.publicVersion)

        // Hidden details stay private even with privacy mode off.
        val hiddenDetails = refreshWith(LockScreenBioTimePrivacy.HIDE_DETAILS, privacyMode = false) { it == hidden }
        assertEquals(hidden, hiddenDetails.text(Notification.EXTRA_BIG_TEXT))
        assertEquals(Notification.VISIBILITY_PRIVATE, hiddenDetails.visibility)
        assertEquals(hidden, hiddenDetails.publicVersion.text(Notification.EXTRA_TEXT))

        // Turned off: the next refresh removes the notification and its alarm.
        runBlocking { settings.setLockScreenBioTimeEnabled(false) }
        context.sendBroadcast(LockScreenBioTimeRefreshReceiver.createIntent(context))
        waitFor("the notification removed") { notifications.getNotification(4126) == null }
        assertTrue(alarms.scheduledAlarms.none { shadowOf(it.operation).savedIntent.action == "com.garverex.app.action.REFRESH_LOCK_SCREEN_BIOTIME" })
    }
}
