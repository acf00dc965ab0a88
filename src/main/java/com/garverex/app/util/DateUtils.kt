/*
 * Converts dates to and from display text and ISO-8601 text, using the default locale for display
 * patterns and the system time zone for epoch timestamps.
 */
package com.garverex.app.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object DateUtils {
    private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, MMM d")
    private val isoFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    fun formatDisplay(date: LocalDate): String = date.format(dateFormatter)

    fun formatIso(date: LocalDate): String = date.format(isoFormatter)

    /**
     * Returns null instead of throwing for text that is not a valid ISO date.
     */
    fun parseIso(input: String): LocalDate? = runCatching { LocalDate.parse(input, isoFormatter) }.getOrNull()

    fun formatEpoch(epochMillis: Long?): String {
        if (epochMillis == null) {
            return "Never"
        }
        // The pattern omits the year and uses a 24-hour clock.
        val formatter = DateTimeFormatter.ofPattern("MMM d HH:mm")
        return Instant.ofEpochMilli(epochMillis)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
            .format(formatter)
    }
}
