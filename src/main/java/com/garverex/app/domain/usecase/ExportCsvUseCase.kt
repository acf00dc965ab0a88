/*
 * Builds a CSV export payload by passing fixed column headers and rows mapped from the snapshots
 * to CsvExporter. The result is wrapped with a file name, a MIME type and a millisecond timestamp
 * taken at call time.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.data.export.CsvExporter
import com.garverex.app.data.mapper.ExportMappers
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.ExportPayload
import java.time.LocalDate

class ExportCsvUseCase(private val csvExporter: CsvExporter) {
    operator fun invoke(startDate: LocalDate, endDate: LocalDate, snapshots: List<DailySummarySnapshot>): ExportPayload {
        val headers = listOf(
            "date",
            "bioTimeOffsetMinutes",
            "crsScore",
            "sleepMidpoint",
            "sleepDurationHours",
            "lightExposureScore",
            "activityTimingScore",
            "moodValence",
            "moodEnergy",
            "moodStability",
            "dataQualityScore"
        )
        // The dates only shape the file name, in LocalDate's ISO form. The snapshots are exported
        // as passed, with no filtering by that range.
        return ExportPayload(
            fileName = "garverex_${startDate}_${endDate}.csv",
            mimeType = "text/csv",
            content = csvExporter.export(headers, ExportMappers.toCsvRows(snapshots)),
            generatedAt = System.currentTimeMillis()
        )
    }
}
