package com.garverex.app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.test.core.app.ApplicationProvider
import com.garverex.app.GarveRexApplication
import com.garverex.app.data.health.HealthConnectClientSource
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.HealthConnectAction
import com.garverex.app.domain.model.HealthConnectAvailability
import com.garverex.stubs.FakeHealthConnectClient
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Health Connect through the app's repository refresh, with the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class HealthConnectDataSourceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val provider = FakeHealthConnectClient()
    /**
     * Captured when the test instance is built, before useStandIn overwrites the hooks, so restore
     * can put them back.
     */
    private val realClient = HealthConnectClientSource.client
    private val realSdkStatus = HealthConnectClientSource.sdkStatus
    private val zone = ZoneId.systemDefault()
    private val repository = (context as GarveRexApplication).appContainer.repository

    /** The stored status, as Sources and the Dashboard show it. */
    private suspend fun storedStatus() =
        repository.observeSourceStatuses().first().single { it.type == DataSourceType.HEALTH_CONNECT }

    /**
     * Refreshes first and then reads the stored row; let discards whatever the refresh returns.
     */
    private suspend fun refreshedStatus() = repository.refreshSourceStatuses().let { storedStatus() }

    private suspend fun setupState() = repository.observeHealthConnectSetupState().first()

    @Before
    fun useStandIn() = runBlocking {
        HealthConnectClientSource.client = { provider }
        HealthConnectClientSource.sdkStatus = { _, _ -> HealthConnectClient.SDK_AVAILABLE }
        repository.updateSourceEnabled(DataSourceType.HEALTH_CONNECT, true)
    }

    @After
    fun restore() {
        HealthConnectClientSource.client = realClient
        HealthConnectClientSource.sdkStatus = realSdkStatus
    }

    @Test
    fun withoutProviderTheSetupSaysUnavailable() = runBlocking {
        // Overrides the SDK_AVAILABLE set in Before for this test only; restore resets the hook
        // afterwards.
        HealthConnectClientSource.sdkStatus = { _, _ -> HealthConnectClient.SDK_UNAVAILABLE }
        val status = refreshedStatus()

        assertEquals(HealthConnectAvailability.UNAVAILABLE, setupState().availability)
        assertEquals("Health Connect is unavailable on this device.", status.detail)
        assertFalse(status.available)
    }

    @Test
    fun aWeekOfRecordsBecomesTheNormalisedInput() = runBlocking {
        val now = Instant.now().truncatedTo(ChronoUnit.MINUTES)
        // Grants exactly the permissions that the setup state lists as required.
        provider.grantedPermissions += setupState().requiredPermissions
        for (day in 0L..6L) {
            // Each night starts 10 hours before now on its day and lasts 8 hours, so last night's
            // midpoint is 6 hours before now, the value checked below.
            val sleepStart = now.minus(Duration.ofDays(day).plusHours(10))
            provider.records += SleepSessionRecord(sleepStart, offset(sleepStart), sleepStart.plus(Duration.ofHours(8)),
                offset(sleepStart), Metadata.manualEntry())
            provider.records += HeartRateRecord(sleepStart, offset(sleepStart), sleepStart.plusSeconds(60), offset(sleepStart),
                listOf(HeartRateRecord.Sample(sleepStart, 60)), Metadata.manualEntry())
            // One 10-minute walk of 1000 steps, an hour before now, on each of the seven days.
            val walk = now.minus(Duration.ofDays(day).plusHours(1))
            provider.records += StepsRecord(walk, offset(walk), walk.plusSeconds(600), offset(walk), 1000, Metadata.manualEntry())
        }
        // A one-hour nap after the last night is not a sleep session for the rhythm.
        val nap = now.minus(Duration.ofMinutes(90))
        provider.records += SleepSessionRecord(nap, offset(nap), nap.plus(Duration.ofHours(1)), offset(nap), Metadata.manualEntry())

        val before = System.currentTimeMillis()
        val status = refreshedStatus()
        val input = repository.observeNormalisedRhythmInput().first()!!

        assertEquals(now.minus(Duration.ofHours(6)).atZone(zone).toLocalTime(), input.sleepMidpoint)
        assertEquals(8.0, input.sleepDurationHours!!, 0.0)
        // Seven days of 1000 steps give 1000, not the week's total of 7000.
        assertEquals(1000.0, input.stepsCount!!, 0.0)
        // One 60 bpm sample per night gives (90 − 60) / 42 × 100 ≈ 71.43.
        assertEquals((90.0 - 60.0) / 42.0 * 100.0, input.restingHeartRateScore!!, 1e-9)
        assertTrue(status.available)
        assertTrue(status.lastSyncEpochMillis!! in before..System.currentTimeMillis())
        assertEquals(HealthConnectAction.REFRESH, setupState().recommendedAction)

        // A wearable's week is more than one page of heart rate records: every page counts.
        val lastNight = now.minus(Duration.ofHours(10))
        // Inserted at the front of the list, ahead of the week's 60 bpm records.
        provider.records.addAll(0, List(1000) {
            HeartRateRecord(lastNight, offset(lastNight), lastNight.plusSeconds(60), offset(lastNight),
                listOf(HeartRateRecord.Sample(lastNight, 90)), Metadata.manualEntry())
        })
        refreshedStatus()
        val paged = repository.observeNormalisedRhythmInput().first()!!
        // The mean over all 1007 samples is 90420 / 1007 ≈ 89.79 bpm, which gives a score near
        // 0.50.
        assertEquals((90.0 - (1000 * 90.0 + 7 * 60.0) / 1007) / 42.0 * 100.0, paged.restingHeartRateScore!!, 1e-9)
    }

    @Test
    fun disconnectRevokesAndTheStatusThenAsksForPermissions() = runBlocking {
        provider.grantedPermissions += setupState().requiredPermissions
        assertTrue(refreshedStatus().available)

        assertTrue(repository.disconnectHealthConnect().isSuccess)
        assertTrue(provider.grantedPermissions.isEmpty())
        // Sources shows it disabled at once, with no refresh of its own.
        assertFalse(storedStatus().enabled)
        assertFalse(storedStatus().available)

        // Re-enabling the source grants nothing back, so the next refresh finds the permissions
        // missing.
        repository.updateSourceEnabled(DataSourceType.HEALTH_CONNECT, true)
        assertFalse(refreshedStatus().available)
        assertEquals(HealthConnectAction.REQUEST_PERMISSIONS, setupState().recommendedAction)
    }

    /**
     * The offset in force at that instant in the system zone, used as each record's start and end
     * offset.
     */
    private fun offset(instant: Instant) = zone.rules.getOffset(instant)
}
