/*
 * Mood label with valence, energy, stability and confidence scores plus explanation lines.
 */
package com.garverex.app.domain.model

data class MoodEstimate(
    val label: MoodLabel,
    val valence: Int,
    val energy: Int,
    val stability: Int,
    val confidence: Int,
    val explanation: List<String>,
)
