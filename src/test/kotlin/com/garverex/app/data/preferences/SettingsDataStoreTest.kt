/*
 * Checks SettingsDataStore by writing through its setters and reading the first value of
 * settingsFlow or platformConnectionFlow. It covers four cases: an empty store decodes to
 * AppSettings defaults, minute values are clamped, enums round-trip and null clears, and saving an
 * auth token ends a pending authorization.
 */
package com.garverex.app.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.garverex.app.domain.model.AlarmMode
import com.garverex.app.domain.model.AppSettings
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.CrsSyncDirection
import com.garverex.app.domain.model.LockScreenBioTimePrivacy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsDataStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = SettingsDataStore(context)

    // The delegate keeps one store per process, so each test starts from an empty file.
    @Before
    fun clear() = runBlocking<Unit> { context.garveRexSettingsDataStore.edit { it.clear() } }

    @Test
    fun emptyStoreGivesAppSettingsDefaults() = runBlocking {
        // Every default the store applies when a key is absent must equal the AppSettings
        // constructor default, or this fails.
        assertEquals(AppSettings(), store.settingsFlow.first())
    }

    @Test
    fun minutesAreClamped() = runBlocking {
        // 45 is clamped down to 30 and 5 is raised to 10, so 30 is the snooze maximum and 10 is
        // the window minimum.
        store.setAlarmSnoozeMinutes(45)
        store.setAlarmWindowMinutes(5)
        val settings = store.settingsFlow.first()
        assertEquals(30, settings.alarmSnoozeMinutes)
        // What setAlarmWindowMinutes writes is read back as alarmBestWindowMinutes.
        assertEquals(10, settings.alarmBestWindowMinutes)
    }

    @Test
    fun enumsRoundTripAndNullClears() = runBlocking {
        // Four enum settings are written, and each must read back unchanged.
        store.setAlarmMode(AlarmMode.BIO_TIME_SMART_WINDOW)
        store.setPlatformSyncDirection(CrsSyncDirection.PULL_FROM_PLATFORM)
        store.setLockScreenBioTimePrivacy(LockScreenBioTimePrivacy.HIDE_DETAILS)
        store.setManualChronotype(Chronotype.EVENING)
        val settings = store.settingsFlow.first()
        assertEquals(AlarmMode.BIO_TIME_SMART_WINDOW, settings.alarmMode)
        assertEquals(CrsSyncDirection.PULL_FROM_PLATFORM, settings.platformSyncDirection)
        assertEquals(LockScreenBioTimePrivacy.HIDE_DETAILS, settings.lockScreenBioTimePrivacy)
        assertEquals(Chronotype.EVENING, settings.manualChronotypeOverride)

        // Passing null removes the override instead of storing a value.
        store.setManualChronotype(null)
        assertNull(store.settingsFlow.first().manualChronotypeOverride)
    }

    @Test
    fun authTokenEndsThePendingAuthorization() = runBlocking {
        store.setPlatformPendingAuthState("state-1")
        assertEquals("state-1", store.platformConnectionFlow.first().pendingAuthState)

        // Storing the token with its 9,000 expiry value and scope also clears pendingAuthState, as
        // the null check below shows.
        store.setPlatformAuthToken("token", 9_000L, "read_biotime")
        val connection = store.platformConnectionFlow.first()
        assertEquals("token", connection.accessToken)
        assertNull(connection.pendingAuthState)
    }
}
