/*
 * Stateless helpers for times of day without dates. They cover 24- or 12-hour formatting, signed
 * minute differences wrapped to half a day, overnight sleep spans and their midpoint, and
 * conversion between LocalTime and minutes since midnight. nextOccurrence finds the next alarm
 * moment. The sleep helpers treat an end at or before the start as falling on the next day, and
 * midpoint builds on sleepDurationHours. Null inputs come back as null results, and epoch
 * conversions use the system default zone.
 */
package com.garverex.app.util

import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

object TimeUtils {
    private val timeFormatter24 = DateTimeFormatter.ofPattern("HH:mm")
    private val timeFormatter12 = DateTimeFormatter.ofPattern("hh:mm a")

    fun formatTime(time: LocalTime, use24Hour: Boolean): String {
        val formatter = if (use24Hour) timeFormatter24 else timeFormatter12
        return time.format(formatter)
    }

    fun formatDateTime(dateTime: LocalDateTime, use24Hour: Boolean): String {
        // Only the time part is formatted; the date is dropped.
        return formatTime(dateTime.toLocalTime(), use24Hour)
    }

    // Wraps the difference across midnight into the range -720..720 minutes
    fun minutesBetween(from: LocalTime, to: LocalTime): Int {
        val minutes = Duration.between(from, to).toMinutes().toInt()
        // From 23:00 to 01:00, Duration gives -1320, which is below -720, so 1440 is added for
        // 120.
        if (minutes > 12 * 60) return minutes - 24 * 60
        if (minutes < -12 * 60) return minutes + 24 * 60
        return minutes
    }

    fun shift(time: LocalTime, minutes: Int): LocalTime {
        return time.plusMinutes(minutes.toLong())
    }

    fun midpoint(start: LocalTime?, end: LocalTime?): LocalTime? {
        if (start == null || end == null) return null
        val duration = sleepDurationHours(start, end) ?: return null
        // Multiplying hours by 30 gives half the span in minutes: 22:00 to 06:00 is 8.0 hours, 240
        // minutes, so the midpoint is 02:00.
        val minutes = (duration * 30.0).roundToInt()
        return start.plusMinutes(minutes.toLong())
    }

    fun sleepDurationHours(start: LocalTime?, end: LocalTime?): Double? {
        if (start == null || end == null) return null
        val duration = Duration.between(start, end).toMinutes()
        // Equal start and end count as a full 24 hours, not zero.
        val minutes = if (duration <= 0L) duration + 24 * 60 else duration
        return minutes / 60.0
    }

    fun toEpochMillis(date: LocalDate): Long {
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    fun localTimeToMinutes(time: LocalTime?): Int? {
        if (time == null) return null
        return time.hour * 60 + time.minute
    }

    fun minutesToLocalTime(minutes: Int?): LocalTime? {
        if (minutes == null) return null
        // The double modulo keeps negatives in range: -30 becomes 1410, that is 23:30; 1500
        // becomes 60, that is 01:00.
        val normalized = ((minutes % (24 * 60)) + (24 * 60)) % (24 * 60)
        return LocalTime.of(normalized / 60, normalized % 60)
    }

    /**
     * The first time-of-day later than one minute from now on one of the repeat days; an empty
     * set means any day.
     */
    fun nextOccurrence(now: LocalDateTime, targetTime: LocalTime, repeatDays: Set<DayOfWeek>): LocalDateTime {
        val minimumAlarm = now.plusMinutes(1)
        if (repeatDays.isEmpty()) {
            val sameDay = now.toLocalDate().atTime(targetTime)
            return if (sameDay.isAfter(minimumAlarm)) sameDay else sameDay.plusDays(1)
        }
        // Fourteen daily candidates starting today are checked in order, so the earliest matching
        // day after the one-minute margin wins.
        for (offset in 0..13) {
            val candidate = now.toLocalDate().plusDays(offset.toLong()).atTime(targetTime)
            if (candidate.dayOfWeek in repeatDays && candidate.isAfter(minimumAlarm)) return candidate
        }
        // The fallback time is tomorrow at the target time, whatever the repeat days.
        return now.toLocalDate().plusDays(1).atTime(targetTime)
    }
}
