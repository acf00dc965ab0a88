/*
 * Immutable value bundling a localisation language with thirteen text fields; being a data class,
 * it gets structural equality, copy and component functions.
 */
package com.garverex.app.util

import com.garverex.app.domain.model.LocalisationLanguage

data class BioTimeSurfaceSnapshot(
    val language: LocalisationLanguage,
    val bioTime: String,
    val standardTime: String,
    val phase: String,
    val mood: String,
    val crs: String,
    val sleepWindow: String,
    val bedtime: String,
    val updatedAt: String,
    val insight: String,
    val dailyCoach: String,
    val offsetSummary: String,
    val calibrationLine: String,
    val sourceLine: String
)
