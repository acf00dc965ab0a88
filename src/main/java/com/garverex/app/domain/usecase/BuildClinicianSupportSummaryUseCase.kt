/*
 * Turns daily snapshots and data source statuses into a clinician summary with a localised title,
 * body and disclaimer. The averages come from SummaryMappers. The body is either one limited-data
 * message or four headed sections on rhythm, sleep, mood and data quality. The headings, title and
 * disclaimer go through StringsProvider for the chosen language, while the sentences under each
 * heading are fixed English literals. generatedAt is read from the system clock at call time, so
 * two calls with the same input differ in that field.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.data.mapper.SummaryMappers
import com.garverex.app.domain.model.ClinicianSupportSummary
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.LocalisationLanguage

/**
 * BuildClinicianSupportSummaryUseCase
 *
 * Builds a clinician support summary with deterministic wording.
 * No diagnostic wording is generated.
 */
class BuildClinicianSupportSummaryUseCase(
    private val stringsProvider: StringsProvider
) {
    /**
     * Generate summary for the selected language and visible snapshots.
     */
    operator fun invoke(
        language: LocalisationLanguage,
        snapshots: List<DailySummarySnapshot>,
        sourceStatuses: List<DataSourceStatus>
    ): ClinicianSupportSummary {
        // The four averages are computed before the empty check, so they are also evaluated for an
        // empty list, but only the non-empty branch reads them.
        val avgCrs = SummaryMappers.averageCrs(snapshots)
        val avgOffset = SummaryMappers.averageOffset(snapshots)
        val avgEnergy = SummaryMappers.averageMoodEnergy(snapshots)
        val avgStability = SummaryMappers.averageMoodStability(snapshots)
        // A source counts only when it is both enabled and available: three statuses, one disabled
        // and one unavailable, give 1.
        val activeSourceCount = sourceStatuses.count { it.enabled && it.available }

        val body = if (snapshots.isEmpty()) {
            stringsProvider.get(StringKey.MESSAGE_LIMITED_DATA, language)
        } else {
            // appendLine leaves a trailing line break after the last section, and the trim after
            // this block removes it.
            buildString {
                appendLine("${stringsProvider.get(StringKey.SUMMARY_RHYTHM, language)}: ")
                // The threshold is applied to the absolute offset, so averages of -50 and +50 both
                // pick the drift sentence, while -30 picks the stable one.
                appendLine(
                    if (kotlin.math.abs(avgOffset) >= 45) {
                        "Observed timing suggests a meaningful BioTime offset with some phase drift across the selected window."
                    } else {
                        "Observed timing suggests relatively stable alignment between BioTime and clock time."
                    }
                )
                appendLine()
                appendLine("${stringsProvider.get(StringKey.SUMMARY_SLEEP, language)}: ")
                appendLine(
                    "Sleep timing data indicates an average CRS of ${avgCrs} with ${snapshots.size} local daily snapshots."
                )
                appendLine()
                appendLine("${stringsProvider.get(StringKey.SUMMARY_MOOD, language)}: ")
                appendLine(
                    "Estimated mood energy averaged ${avgEnergy} and stability averaged ${avgStability}. This is presented as an observational rhythm-linked pattern only."
                )
                appendLine()
                appendLine("${stringsProvider.get(StringKey.SUMMARY_DATA_QUALITY, language)}: ")
                appendLine(
                    "$activeSourceCount enabled and available sources contributed to the current summary. Source context should be reviewed alongside manual entries."
                )
            }.trim()
        }

        return ClinicianSupportSummary(
            title = stringsProvider.get(StringKey.SUMMARY_CLINICIAN_TITLE, language),
            body = body,
            generatedAt = System.currentTimeMillis(),
            disclaimer = stringsProvider.get(StringKey.SUMMARY_DISCLAIMER, language)
        )
    }
}
