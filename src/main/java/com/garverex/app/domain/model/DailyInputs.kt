/*
 * Holds one day's self-reported inputs as an immutable value, with every numeric rating defaulting
 * to 50 except perceivedJetLag, which defaults to 0.
 */
package com.garverex.app.domain.model

import java.time.LocalDate
import java.time.LocalTime

/**
 * The date default calls LocalDate.now() at each construction, so it takes the system date;
 * bedtime and wakeTime stay null unless given.
 */
data class DailyInputs(
    val date: LocalDate = LocalDate.now(),
    val bedtime: LocalTime? = null,
    val wakeTime: LocalTime? = null,
    val sleepQuality: Int = 50,
    val fatigue: Int = 50,
    val stress: Int = 50,
    val morningAlertness: Int = 50,
    val eveningEnergy: Int = 50,
    val currentMood: Int = 50,
    val calmTension: Int = 50,
    val mentalClarity: Int = 50,
    val perceivedJetLag: Int = 0,
    val note: String = ""
)
