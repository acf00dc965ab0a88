/*
 * Builds CSV and JSON exports and the wellbeing and clinician summaries from two fixed snapshots
 * for 1 and 2 March 2026, using strings from PatchedStringsProvider, and checks the output text
 * literally. ComputeDataQualityUseCase turns source statuses into the score and label that the
 * wellbeing summary quotes. Whole lines are compared, so any change to column order, number
 * formatting or summary wording must be matched here.
 */
package com.garverex.app.domain

import com.garverex.app.data.export.CsvExporter
import com.garverex.app.data.export.JsonExporter
import com.garverex.app.data.localisation.PatchedStringsProvider
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.usecase.BuildClinicianSupportSummaryUseCase
import com.garverex.app.domain.usecase.BuildWellbeingSummaryUseCase
import com.garverex.app.domain.usecase.ComputeDataQualityUseCase
import com.garverex.app.domain.usecase.ExportCsvUseCase
import com.garverex.app.domain.usecase.ExportJsonUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** J7: exports and summaries of the stored daily snapshots, as the export screen builds them. */
class ExportAndSummaryTest {
    private val start = LocalDate.of(2026, 3, 1)
    private val end = LocalDate.of(2026, 3, 2)
    private val strings = PatchedStringsProvider()

    /**
     * The second day leaves midpoint, duration and activity null and the first leaves light null,
     * so both exports show how a missing value is written.
     */
    private val snapshots = listOf(
        DailySummarySnapshot(
            date = start, standardTimeMinutes = 600, displayedBioTimeMinutes = 612, bioTimeOffsetMinutes = 12,
            crsScore = 72, sleepMidpointMinutes = 195, sleepDurationHours = 7.5, lightExposureScore = null,
            activityTimingScore = 62.5, moodValence = 58, moodEnergy = 61, moodStability = 55, dataQualityScore = 70,
        ),
        DailySummarySnapshot(
            date = end, standardTimeMinutes = 600, displayedBioTimeMinutes = 630, bioTimeOffsetMinutes = 30,
            crsScore = 66, sleepMidpointMinutes = null, sleepDurationHours = null, lightExposureScore = 40.0,
            activityTimingScore = null, moodValence = 50, moodEnergy = 45, moodStability = 40, dataQualityScore = 65,
        ),
    )

    @Test
    fun csvExportQuotesEveryCellUnderTheHeader() {
        val payload = ExportCsvUseCase(CsvExporter())(start, end, snapshots)
        // The file name joins the start and end dates.
        assertEquals("garverex_2026-03-01_2026-03-02.csv", payload.fileName)
        assertEquals("text/csv", payload.mimeType)
        // Columns follow the header order: the 195 minute midpoint becomes "03:15", null becomes
        // an empty quoted cell, and the standard and displayed time minutes are not exported.
        assertEquals(
            listOf(
                "\"date\",\"bioTimeOffsetMinutes\",\"crsScore\",\"sleepMidpoint\",\"sleepDurationHours\",\"lightExposureScore\",\"activityTimingScore\",\"moodValence\",\"moodEnergy\",\"moodStability\",\"dataQualityScore\"",
                "\"2026-03-01\",\"12\",\"72\",\"03:15\",\"7.5\",\"\",\"62.5\",\"58\",\"61\",\"55\",\"70\"",
                "\"2026-03-02\",\"30\",\"66\",\"\",\"\",\"40.0\",\"\",\"50\",\"45\",\"40\",\"65\"",
            ),
            payload.content.split("\n"),
        )
        // Quotes inside a cell are doubled; commas stay inside the quoted cell.
        assertEquals("\"note\"\n\"say \"\"hi\"\", then\"", CsvExporter().export(listOf("note"), listOf(listOf("say \"hi\", then"))))
    }

    @Test
    fun jsonExportKeepsNumbersBareAndMissingValuesNull() {
        val payload = ExportJsonUseCase(JsonExporter())(start, end, snapshots)
        assertEquals("garverex_2026-03-01_2026-03-02.json", payload.fileName)
        assertEquals("application/json", payload.mimeType)
        // The midpoint stays a string, numbers are bare (40.0 keeps its decimal) and missing
        // values are JSON null.
        assertEquals(
            "[{\"date\":\"2026-03-01\",\"bioTimeOffsetMinutes\":12,\"crsScore\":72,\"sleepMidpoint\":\"03:15\",\"sleepDurationHours\":7.5,\"lightExposureScore\":null,\"activityTimingScore\":62.5,\"moodValence\":58,\"moodEnergy\":61,\"moodStability\":55,\"dataQualityScore\":70}," +
                "{\"date\":\"2026-03-02\",\"bioTimeOffsetMinutes\":30,\"crsScore\":66,\"sleepMidpoint\":null,\"sleepDurationHours\":null,\"lightExposureScore\":40.0,\"activityTimingScore\":null,\"moodValence\":50,\"moodEnergy\":45,\"moodStability\":40,\"dataQualityScore\":65}]",
            payload.content,
        )
        // The quote, backslash and newline are escaped in both key and value; removeSurrounding
        // drops the array brackets around the one object.
        assertEquals("{\"k\\\"ey\":\"a\\\"b\\\\c\\nd\"}", JsonExporter().export(listOf(mapOf("k\"ey" to "a\"b\\c\nd"))).removeSurrounding("[", "]"))
        // No snapshots give an empty array.
        assertEquals("[]", ExportJsonUseCase(JsonExporter())(start, end, emptyList()).content)
    }

    @Test
    fun wellbeingSummaryAveragesTheSnapshots() {
        // Manual synced an hour ago, the light sensor is enabled and available with no sync time,
        // and Health Connect is enabled but not available.
        val sources = listOf(
            DataSourceStatus(DataSourceType.MANUAL, true, true, System.currentTimeMillis() - 3_600_000, 20, ""),
            DataSourceStatus(DataSourceType.LIGHT_SENSOR, true, true, null, 20, ""),
            DataSourceStatus(DataSourceType.HEALTH_CONNECT, true, false, null, 0, ""),
        )
        // Two active sources, fresh sync, no manual entry and no sensor snapshot: 36 + 23 + 13.
        val quality = ComputeDataQualityUseCase()(sourceStatuses = sources, inputs = null, snapshot = null)
        assertEquals(72, quality.score)
        assertEquals("Good", quality.label)

        val summary = BuildWellbeingSummaryUseCase(strings)(LocalisationLanguage.ENGLISH, snapshots, quality)
        assertEquals("Wellbeing summary", summary.title)
        val lines = summary.body.lines()
        assertEquals("BioTime stayed fairly close to clock time across the selected period.", lines[1])
        // Duration averages only the one non-null 7.5; CRS is (72 + 66) / 2 = 69.
        assertEquals("Average sleep duration was 7.5 hours with a CRS average of 69.", lines[4])
        // Energy is (61 + 45) / 2 = 53; stability is (55 + 40) / 2 = 47.5, shown as 47.
        assertEquals("Estimated mood energy averaged 53 with stability around 47.", lines[7])
        // The label appears in lower case, with the score out of 100.
        assertEquals("Data quality was good (72/100).", lines[10])
        // CRS average below 70 and stability below 50.
        assertEquals("Consistency appears softer lately, so gentle routine anchors may help.", lines.last())
    }

    @Test
    fun clinicianSummaryHasLocalisedHeadingsAndDisclaimer() {
        val sources = listOf(
            DataSourceStatus(DataSourceType.MANUAL, true, true, null, 20, ""),
            DataSourceStatus(DataSourceType.FITBIT, false, true, null, 0, ""),
        )
        val summary = BuildClinicianSupportSummaryUseCase(strings)(LocalisationLanguage.SPANISH, snapshots, sources)
        assertEquals("Resumen de apoyo clínico", summary.title)
        // Only the heading is Spanish; the sentence after it stays in English.
        assertTrue(summary.body.startsWith("Resumen del ritmo: \nObserved timing suggests relatively stable alignment"))
        assertTrue(summary.body.contains("average CRS of 69 with 2 local daily snapshots."))
        // Only the manual source is both enabled and available, so the count is 1.
        assertTrue(summary.body.endsWith("1 enabled and available sources contributed to the current summary. Source context should be reviewed alongside manual entries."))
        assertTrue(summary.disclaimer.startsWith("Informativo, observacional y no diagnóstico."))
    }

    @Test
    fun emptyHistoryGivesTheLimitedDataMessage() {
        // With no sources, inputs or snapshot the score is 14, labelled Minimal.
        val quality = ComputeDataQualityUseCase()(emptyList(), null, null)
        assertEquals("Minimal", quality.label)
        assertEquals(14, quality.score)
        // An empty history gives only the limited-data sentence, in the requested language.
        val wellbeing = BuildWellbeingSummaryUseCase(strings)(LocalisationLanguage.HUNGARIAN, emptyList(), quality)
        assertEquals("Ez a becslés korlátozott forrásadatokon alapul.", wellbeing.body)
        val clinician = BuildClinicianSupportSummaryUseCase(strings)(LocalisationLanguage.ENGLISH, emptyList(), emptyList())
        assertEquals("This estimate is based on limited source data.", clinician.body)
        // The empty CSV holds the header line alone.
        assertEquals(1, ExportCsvUseCase(CsvExporter())(start, end, emptyList()).content.lines().size)
    }
}
