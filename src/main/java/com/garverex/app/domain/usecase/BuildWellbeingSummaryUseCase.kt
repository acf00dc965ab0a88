/*
 * Turns a list of daily snapshots and a data-quality rating into a titled, sectioned wellbeing
 * text. An empty list returns at once with the localised title and a limited-data message.
 * Otherwise, averages from SummaryMappers and a sleep average computed here fill five headed
 * sections: rhythm, sleep, mood, data quality and a closing insight. Headings come from the
 * strings provider in the requested language, but the sentences under them are fixed English. Both
 * paths stamp generatedAt with the wall-clock time at return.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.data.localisation.StringKey
import com.garverex.app.data.localisation.StringsProvider
import com.garverex.app.data.mapper.SummaryMappers
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.DataQuality
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.WellbeingSummary

class BuildWellbeingSummaryUseCase(
    private val stringsProvider: StringsProvider,
) {
    operator fun invoke(
        language: LocalisationLanguage,
        snapshots: List<DailySummarySnapshot>,
        dataQuality: DataQuality,
    ): WellbeingSummary {
        // With no snapshots there is nothing to average, so the body is just the localised
        // limited-data message under the usual title.
        if (snapshots.isEmpty()) {
            return WellbeingSummary(
                title = stringsProvider.get(StringKey.SUMMARY_WELLBEING_TITLE, language),
                body = stringsProvider.get(StringKey.MESSAGE_LIMITED_DATA, language),
                generatedAt = System.currentTimeMillis(),
            )
        }

        val offsetAverage = SummaryMappers.averageOffset(snapshots)
        val crsAverage = SummaryMappers.averageCrs(snapshots)
        val energyAverage = SummaryMappers.averageMoodEnergy(snapshots)
        val stabilityAverage = SummaryMappers.averageMoodStability(snapshots)
        // Days without a sleep duration are dropped. If none remain, average() of an empty list
        // gives NaN, takeIf turns that into null, and 0.0 is used; for example, [7.0, null, 8.0]
        // gives 7.5.
        val sleepAverage = snapshots.mapNotNull { it.sleepDurationHours }.average().takeIf { !it.isNaN() } ?: 0.0

        // Each heading is followed by a colon and a line break, and a blank line separates
        // sections; trim strips the line break left by the last appendLine.
        val content = buildString {
            appendLine("${stringsProvider.get(StringKey.SUMMARY_RHYTHM, language)}: ")
            // Only an average offset strictly below 30 in magnitude, such as -25 or 20, picks the
            // close-to-clock sentence; exactly 30 or -30 already counts as drift.
            appendLine(
                if (kotlin.math.abs(offsetAverage) < 30) {
                    "BioTime stayed fairly close to clock time across the selected period."
                } else {
                    "BioTime showed a noticeable offset, suggesting some phase drift across the selected period."
                },
            )
            appendLine()
            appendLine("${stringsProvider.get(StringKey.SUMMARY_SLEEP, language)}: ")
            // The sleep average is rounded to one decimal using the default locale, so the
            // separator may be a comma; the CRS average is printed as returned.
            appendLine("Average sleep duration was ${"%.1f".format(sleepAverage)} hours with a CRS average of $crsAverage.")
            appendLine()
            appendLine("${stringsProvider.get(StringKey.SUMMARY_MOOD, language)}: ")
            appendLine("Estimated mood energy averaged $energyAverage with stability around $stabilityAverage.")
            appendLine()
            appendLine("${stringsProvider.get(StringKey.SUMMARY_DATA_QUALITY, language)}: ")
            // The quality label is lowercased to read inside the sentence, and the score is shown
            // out of 100.
            appendLine("Data quality was ${dataQuality.label.lowercase()} (${dataQuality.score}/100).")
            appendLine()
            appendLine("${stringsProvider.get(StringKey.SUMMARY_GENTLE_INSIGHT, language)}: ")
            appendLine(
                when {
                    crsAverage >= 70 -> "Your rhythm looks relatively well supported over this period."
                    stabilityAverage < 50 -> "Consistency appears softer lately, so gentle routine anchors may help."
                    else -> "Small shifts in timing appear to be shaping daily energy and mood."
                },
            )
        }.trim()

        return WellbeingSummary(
            title = stringsProvider.get(StringKey.SUMMARY_WELLBEING_TITLE, language),
            body = content,
            generatedAt = System.currentTimeMillis(),
        )
    }
}
