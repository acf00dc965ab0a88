/*
 * Builds a JSON export payload from snapshots that ExportMappers turns into objects and
 * JsonExporter serialises. As with the CSV export, the date range only names the file, and
 * generatedAt is the call time in epoch milliseconds.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.data.export.JsonExporter
import com.garverex.app.data.mapper.ExportMappers
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.ExportPayload
import java.time.LocalDate

class ExportJsonUseCase(private val jsonExporter: JsonExporter) {
    operator fun invoke(startDate: LocalDate, endDate: LocalDate, snapshots: List<DailySummarySnapshot>): ExportPayload {
        return ExportPayload(
            fileName = "garverex_${startDate}_${endDate}.json",
            mimeType = "application/json",
            content = jsonExporter.export(ExportMappers.toJsonObjects(snapshots)),
            generatedAt = System.currentTimeMillis()
        )
    }
}
