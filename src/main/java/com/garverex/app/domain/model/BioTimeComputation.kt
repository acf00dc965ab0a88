/*
 * Holds one computed biological clock time with its offset, confidence and explanation lines.
 */
package com.garverex.app.domain.model

import java.time.LocalTime

data class BioTimeComputation(
    val bioTime: LocalTime,
    val offsetMinutes: Int,
    val confidence: Int,
    val explanation: List<String>,
)
