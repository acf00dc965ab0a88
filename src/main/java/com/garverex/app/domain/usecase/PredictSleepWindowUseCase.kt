/*
 * Predicts the sleep window by shifting a chronotype base bedtime according to the gap between now
 * and BioTime. Its length comes from the given sleep duration, and its confidence from sleep
 * regularity.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.SleepWindow
import com.garverex.app.util.MathUtils
import com.garverex.app.util.TimeUtils
import java.time.LocalTime
import kotlin.math.roundToInt

class PredictSleepWindowUseCase {
    operator fun invoke(
        now: LocalTime,
        bioTime: LocalTime,
        chronotype: Chronotype,
        sleepDurationHours: Double?,
        sleepRegularityScore: Double?
    ): SleepWindow {
        val baseStart = when (chronotype) {
            Chronotype.MORNING -> LocalTime.of(22, 15)
            Chronotype.INTERMEDIATE -> LocalTime.of(23, 15)
            Chronotype.EVENING -> LocalTime.of(0, 30)
        }
        val diff = TimeUtils.minutesBetween(now, bioTime)
        // Only 60% of the gap moves bedtime, capped at two hours: a 100-minute gap shifts it 60
        // minutes, and a 300-minute gap shifts it 120.
        val shift = (diff * 0.6).roundToInt().coerceIn(-120, 120)
        val start = baseStart.plusMinutes(shift.toLong())
        // A missing duration means 480 minutes. A 5-hour duration is raised to 360 minutes, and an
        // 11-hour one is cut to 600.
        val duration = ((sleepDurationHours ?: 8.0) * 60.0).roundToInt().coerceIn(360, 600)
        // Null regularity gives 40 + 18 = 58, plus 8 when a duration is supplied. Regularity 100
        // tops out at 83.
        val confidence = MathUtils.clamp(
            (40 + ((sleepRegularityScore ?: 50.0) * 0.35).roundToInt() + if (sleepDurationHours == null) 0 else 8),
            25,
            95
        )
        val end = start.plusMinutes(duration.toLong())
        return SleepWindow(
            start = start,
            end = end,
            confidence = confidence,
            explanation = listOf(
                "Predicted from chronotype, current BioTime, and recent sleep timing.",
                if ((sleepRegularityScore ?: 50.0) >= 60.0) "Regular timing makes the sleep window more stable." else "Irregular timing makes the sleep window less certain."
            )
        )
    }
}
