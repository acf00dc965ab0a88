/*
 * Picks a chronotype from an explicit override first, then the sleep midpoint. Only when both are
 * absent does it use the gap between morning alertness and evening energy.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.Chronotype
import java.time.LocalTime

class EstimateChronotypeUseCase {
    operator fun invoke(
        override: Chronotype?,
        sleepMidpoint: LocalTime?,
        morningAlertness: Int,
        eveningEnergy: Int,
    ): Chronotype {
        if (override != null) {
            return override
        }
        if (sleepMidpoint != null) {
            return when {
                // Both bounds are strict, so a midpoint of exactly 03:15 or 04:45 gives
                // INTERMEDIATE.
                sleepMidpoint.isBefore(LocalTime.of(3, 15)) -> Chronotype.MORNING
                sleepMidpoint.isAfter(LocalTime.of(4, 45)) -> Chronotype.EVENING
                else -> Chronotype.INTERMEDIATE
            }
        }
        // Example: alertness 70 and energy 50 give 20, which is MORNING, while a gap of 14 either
        // way stays INTERMEDIATE.
        val differential = morningAlertness - eveningEnergy
        return when {
            differential >= 15 -> Chronotype.MORNING
            differential <= -15 -> Chronotype.EVENING
            else -> Chronotype.INTERMEDIATE
        }
    }
}
