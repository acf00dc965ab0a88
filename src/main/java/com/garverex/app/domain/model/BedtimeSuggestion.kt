/*
 * Suggested bedtime with an integer confidence and explanation lines.
 */
package com.garverex.app.domain.model

import java.time.LocalTime

data class BedtimeSuggestion(
    val suggestedBedtime: LocalTime,
    val confidence: Int,
    val explanation: List<String>,
)
