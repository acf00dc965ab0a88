/*
 * Rates sleep pressure as one of four words based on how far the predicted sleep start is from
 * now. The rating moves one step higher when the given sleep duration is under 6.5 hours, and a
 * null duration counts as 7.5.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.SleepWindow
import com.garverex.app.util.TimeUtils
import java.time.LocalTime

class EstimateSleepPressureUseCase {
    operator fun invoke(now: LocalTime, predictedSleepWindow: SleepWindow, sleepDurationHours: Double?): String {
        var diff = TimeUtils.minutesBetween(now, predictedSleepWindow.start)
        // Once the predicted window has ended, the next sleep start is tonight's, not the one past.
        val windowMinutes = TimeUtils.sleepDurationHours(predictedSleepWindow.start, predictedSleepWindow.end)!! * 60
        // For a 480-minute window, a diff of -500 becomes 940.
        if (diff < -windowMinutes) diff += 24 * 60
        val lowSleep = (sleepDurationHours ?: 7.5) < 6.5
        return when {
            diff <= 60 -> "High"
            diff <= 240 -> if (lowSleep) "High" else "Rising"
            diff <= 480 -> if (lowSleep) "Rising" else "Moderate"
            else -> if (lowSleep) "Moderate" else "Low"
        }
    }
}
