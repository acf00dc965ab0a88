/*
 * Pairs start and end clock times with a confidence value and explanation lines.
 */
package com.garverex.app.domain.model

import java.time.LocalTime

data class SleepWindow(
    val start: LocalTime,
    val end: LocalTime,
    val confidence: Int,
    val explanation: List<String>
)
