/*
 * Runs the repository from DefaultAppContainer, built on the Robolectric application, through its
 * public calls. It covers daily inputs, summary snapshots by range and by limit, and the rhythm
 * input derived from bed and wake times. It also covers source statuses, reset and retention, and
 * the trend bundle. Dates count back from today, so the expectations hold on any run date.
 */
package com.garverex.app.data.repository

import com.garverex.app.di.DefaultAppContainer
import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.DataSourceType
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GarveRexRepositoryImplTest {
    private val repository = DefaultAppContainer(RuntimeEnvironment.getApplication()).repository
    private val today = LocalDate.now()

    /**
     * Only the date and CRS vary; the 210 minute midpoint is 03:30, which the trend test reads as
     * 3.5.
     */
    private fun snapshot(date: LocalDate, crs: Int) = DailySummarySnapshot(
        date = date, standardTimeMinutes = 600, displayedBioTimeMinutes = 570, bioTimeOffsetMinutes = -30,
        crsScore = crs, sleepMidpointMinutes = 210, sleepDurationHours = 7.5, lightExposureScore = null,
        activityTimingScore = 60.0, moodValence = 55, moodEnergy = 50, moodStability = 65, dataQualityScore = 70,
    )

    @Test
    fun dailyInputsAreSavedAndReadBack() = runBlocking {
        val inputs = DailyInputs(date = today, bedtime = LocalTime.of(23, 15), wakeTime = LocalTime.of(7, 0), stress = 70, note = "late")
        repository.saveDailyInputs(inputs)
        assertEquals(inputs, repository.observeLatestInputs().first())
    }

    @Test
    fun snapshotsAreReadByDateRangeAndByLimit() = runBlocking {
        (0L..3L).forEach { repository.saveDailySummarySnapshot(snapshot(today.minusDays(it), 60 + it.toInt())) }
        // The snapshot from k days back has CRS 60 + k; the range includes both ends and comes
        // back oldest first.
        val range = repository.getDailySummarySnapshots(today.minusDays(2), today.minusDays(1))
        assertEquals(listOf(today.minusDays(2), today.minusDays(1)), range.map { it.date })
        // The limited read comes back newest first: today with 60, then yesterday with 61.
        assertEquals(listOf(60, 61), repository.observeRecentDailySummarySnapshots(limit = 2).first().map { it.crsScore })
    }

    @Test
    fun manualBedAndWakeTimesGiveSleepMidpointAndDuration() = runBlocking {
        // The interval crosses midnight: 23:00 to 06:30 is 7.5 hours, and its middle is 23:00 plus
        // 3 h 45 min, which is 02:45.
        repository.saveDailyInputs(DailyInputs(date = today, bedtime = LocalTime.of(23, 0), wakeTime = LocalTime.of(6, 30)))
        val input = repository.observeNormalisedRhythmInput().first()!!
        assertEquals(LocalTime.of(2, 45), input.sleepMidpoint)
        assertEquals(7.5, input.sleepDurationHours!!, 0.0)
    }

    @Test
    fun refreshedSourceStatusesAreStoredAndObserved() = runBlocking {
        repository.refreshSourceStatuses()
        val statuses = repository.observeSourceStatuses().first()
        // Every source type except MANUAL gets a status.
        assertEquals(DataSourceType.entries.toSet() - DataSourceType.MANUAL, statuses.map { it.type }.toSet())
        // Fitbit is off by default and the light sensor on.
        assertTrue(statuses.single { it.type == DataSourceType.LIGHT_SENSOR }.enabled)
        assertEquals(false, statuses.single { it.type == DataSourceType.FITBIT }.enabled)
    }

    @Test
    fun resetClearsStoredData() = runBlocking {
        repository.saveDailyInputs(DailyInputs(date = today))
        repository.saveDailySummarySnapshot(snapshot(today, 60))
        repository.refreshSourceStatuses()
        // After the reset, inputs, snapshots and statuses all read back empty.
        repository.resetLocalData()
        assertNull(repository.observeLatestInputs().first())
        assertTrue(repository.observeRecentDailySummarySnapshots(limit = 10).first().isEmpty())
        assertTrue(repository.observeSourceStatuses().first().isEmpty())
    }

    @Test
    fun retentionDropsRowsOlderThanTheSetting() = runBlocking {
        listOf(0L, 7L, 8L).forEach { repository.saveDailySummarySnapshot(snapshot(today.minusDays(it), 60)) }
        repository.saveDailyInputs(DailyInputs(date = today.minusDays(8)))
        // With 7 days kept, rows from 7 days ago stay and rows from 8 days ago go, for snapshots
        // and inputs alike.
        repository.updateRetentionDays(7)
        val kept = listOf(today.minusDays(7), today)
        assertEquals(kept, repository.getDailySummarySnapshots(today.minusDays(30), today).map { it.date })
        assertNull(repository.observeLatestInputs().first())
    }

    @Test
    fun trendBundleIsBuiltFromStoredSnapshots() = runBlocking {
        listOf(0L, 1L, 9L).forEach { repository.saveDailySummarySnapshot(snapshot(today.minusDays(it), 70 - it.toInt())) }
        // The 7 day window drops the snapshot from 9 days ago; days 0 and 1 carry CRS 70 and 69
        // and are listed oldest first.
        val bundle = repository.getTrendBundle(days = 7)
        assertEquals(listOf(today.minusDays(1), today), bundle.dailySnapshots.map { it.date })
        assertEquals(listOf(69f, 70f), bundle.crsTrend.map { it.value })
        // The midpoint trend is in hours: 210 / 60 = 3.5.
        assertEquals(3.5f, bundle.sleepMidpointTrend.first().value)
        // Every snapshot has a null light score, so the light trend gets no points.
        assertTrue(bundle.lightExposureTrend.isEmpty())
    }
}
