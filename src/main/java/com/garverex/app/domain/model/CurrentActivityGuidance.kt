/*
 * Pairs a guidance type, confidence and explanation with one primary task plus supporting tasks,
 * which are empty by default.
 */
package com.garverex.app.domain.model

data class CurrentActivityGuidance(
    val type: CurrentActivityGuidanceType,
    val confidence: Int,
    val explanation: String,
    val primaryTask: CurrentActivityTask,
    val supportingTasks: List<CurrentActivityTask> = emptyList(),
)
