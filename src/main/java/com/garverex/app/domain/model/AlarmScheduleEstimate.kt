/*
 * Holds the planned alarm time, its bio-time, the window and explanation lines; triggerEpochMillis
 * converts scheduledAt in the system default zone on every read.
 */
package com.garverex.app.domain.model

import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

data class AlarmScheduleEstimate(
    val scheduledAt: LocalDateTime,
    val scheduledBioTime: LocalTime,
    val windowStart: LocalDateTime,
    val windowEnd: LocalDateTime,
    val explanation: List<String>,
) {
    val triggerEpochMillis: Long
        get() = scheduledAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
