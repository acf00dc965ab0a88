/*
 * Pairs a quality label and integer score with a list of explanation strings.
 */
package com.garverex.app.domain.model

data class DataQuality(
    val label: String,
    val score: Int,
    val explanation: List<String>
)
