/*
 * Renders wellbeing and clinician support summaries as plain text: the title, a Generated line
 * with the epoch-millisecond timestamp shown in the device's default time zone, a blank line, then
 * the body. The clinician version adds its disclaimer after one more blank line.
 */
package com.garverex.app.data.export

import com.garverex.app.domain.model.ClinicianSupportSummary
import com.garverex.app.domain.model.WellbeingSummary
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats wellbeing and clinician support summaries as plain text.
 */
class SummaryFormatter {

    /**
     * Both overloads share this pattern, which gives minute precision on a 24-hour clock.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    fun format(summary: WellbeingSummary): String {
        val date = Instant.ofEpochMilli(summary.generatedAt)
            .atZone(ZoneId.systemDefault())
            .format(formatter)
        return "${summary.title}\nGenerated: $date\n\n${summary.body}"
    }

    fun format(summary: ClinicianSupportSummary): String {
        val date = Instant.ofEpochMilli(summary.generatedAt)
            .atZone(ZoneId.systemDefault())
            .format(formatter)
        return "${summary.title}\nGenerated: $date\n\n${summary.body}\n\n${summary.disclaimer}"
    }
}
