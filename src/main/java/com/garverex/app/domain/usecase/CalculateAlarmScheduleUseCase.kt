/*
 * Works out when the next alarm should ring and what BioTime it predicts at that moment. TimeUtils
 * first finds the next occurrence of the target time, honouring repeat days. Standard mode keeps
 * that moment, while smart-window mode searches a window ending there for the best-scoring wake
 * point. Both branches return the ring time, predicted BioTime, window bounds and two explanation
 * lines.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.AlarmMode
import com.garverex.app.domain.model.AlarmScheduleEstimate
import com.garverex.app.util.TimeUtils
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime
import kotlin.math.abs

class CalculateAlarmScheduleUseCase {
    operator fun invoke(now: LocalDateTime, alarmMode: AlarmMode, targetTime: LocalTime, windowMinutes: Int, bioTimeOffsetMinutes: Int, repeatDays: Set<DayOfWeek> = emptySet()): AlarmScheduleEstimate {
        val nextAlarmTime = TimeUtils.nextOccurrence(now, targetTime, repeatDays)
        return when (alarmMode) {
            // In standard mode, the window start and end both equal the ring time. The predicted
            // BioTime is the clock time shifted by the offset, wrapping past midnight as LocalTime
            // does.
            AlarmMode.STANDARD_TIME -> AlarmScheduleEstimate(nextAlarmTime, nextAlarmTime.toLocalTime().plusMinutes(bioTimeOffsetMinutes.toLong()), nextAlarmTime, nextAlarmTime, listOf("Standard mode rings at the chosen clock time.", "BioTime at the alarm is estimated from the current offset."))
            AlarmMode.BIO_TIME_SMART_WINDOW -> {
                // The window length is clamped to 10..90 minutes, so 5 becomes 10 and 120 becomes
                // 90.
                val windowStart = nextAlarmTime.minusMinutes(windowMinutes.coerceIn(10, 90).toLong())
                val idealWakeBioTime = LocalTime.of(7, 30)
                // Candidates step by 5 minutes from the window start up to and including the alarm
                // time, so a 30-minute window yields 7 candidates.
                val candidateTimes = generateSequence(windowStart) { current ->
                    val next = current.plusMinutes(5)
                    if (next.isAfter(nextAlarmTime)) null else next
                }
                // Score: distance of predicted BioTime from 07:30, plus a quarter of the distance to the window end.
                val chosen = candidateTimes.minByOrNull { candidate ->
                    val predictedBioTime = candidate.toLocalTime().plusMinutes(bioTimeOffsetMinutes.toLong())
                    // One minute of BioTime error weighs as much as four minutes of ringing early.
                    // On equal scores, minByOrNull keeps the earliest candidate.
                    abs(TimeUtils.minutesBetween(idealWakeBioTime, predictedBioTime)) + (abs(TimeUtils.minutesBetween(candidate.toLocalTime(), nextAlarmTime.toLocalTime())) / 4)
                } ?: nextAlarmTime
                AlarmScheduleEstimate(chosen, chosen.toLocalTime().plusMinutes(bioTimeOffsetMinutes.toLong()), windowStart, nextAlarmTime, listOf("BioTime smart mode chooses a wake point inside your selected window.", "It favors a morning BioTime phase while avoiding an unnecessarily early ring."))
            }
        }
    }
}
