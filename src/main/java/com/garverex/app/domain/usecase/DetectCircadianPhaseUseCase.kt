/*
 * Maps a biological clock time to a circadian phase by its hour alone, so 10:59 is still morning
 * activation and 22:00 to 23:59 falls to late active.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.CircadianPhase
import java.time.LocalTime

class DetectCircadianPhaseUseCase {
    operator fun invoke(bioTime: LocalTime): CircadianPhase =
        when (bioTime.hour) {
            in 0..5 -> CircadianPhase.NIGHT_RECOVERY
            in 6..10 -> CircadianPhase.MORNING_ACTIVATION
            in 11..17 -> CircadianPhase.DAY_FOCUS
            in 18..21 -> CircadianPhase.EVENING_UNWIND
            else -> CircadianPhase.LATE_ACTIVE
        }
}
