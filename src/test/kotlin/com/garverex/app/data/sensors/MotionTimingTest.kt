package com.garverex.app.data.sensors

import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Motion timing and daily totals by the phone's local clock. */
class MotionTimingTest {
    /**
     * The default zone is process-wide, so it is captured here and put back after each test;
     * otherwise later tests would run on this test's zone.
     */
    private val systemZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(systemZone)

    @Test
    fun activityIsTimedAndSplitIntoDaysByTheLocalClock() {
        // Set together with `zone` below so the hour buckets and the split into local days use the
        // same clock.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        val zone = ZoneId.of("America/New_York")
        val today = LocalDate.now(zone)
        // Counts hours since the epoch; days 1 to 3 are always complete past days, whatever the
        // time now.
        fun epochHour(daysAgo: Long, hour: Int) = today.minusDays(daysAgo).atTime(hour, 0).atZone(zone).toEpochSecond() / 3_600L
        // Four events at 13:00 local on each of three days, and one at 20:00 on the last of them.
        val buckets = (1L..3L).associate { epochHour(it, 13) to 4.0 } + (epochHour(1, 20) to 1.0)
        val now = System.currentTimeMillis()

        // Mean hour 176 / 13 against 13.5, all daytime, the same 13:00 peak each day.
        assertEquals(0.5 * (100 - (176.0 / 13 - 13.5) * 8) + 30 + 20, computeMotionActivityTimingScore(buckets, now)!!, 1e-9)
        // The 20:00 local event (01:00 UTC) belongs to its local day: three active days, not four.
        assertEquals((4.0 * 24 * 3 + 24) / 3, computeAverageDailySteps(buckets, now, usingStepSensor = false)!!, 1e-9)
    }
}
