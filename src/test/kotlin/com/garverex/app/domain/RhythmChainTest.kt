/*
 * Runs the rhythm use cases in one fixed order against a frozen clock and checks the output of
 * each stage. chain feeds the sleep midpoint to the chronotype, then the chronotype and every
 * input to BioTime, and BioTime's offset into the CRS. BioTime also goes into the phase and the
 * sleep window, and the window's start goes into the bedtime suggestion, so a change in an early
 * use case shifts every later expectation. The tests vary the input (measured, a later midpoint,
 * nothing measured) or add history and a wake target, and assert exact times, scores and labels.
 */
package com.garverex.app.domain

import com.garverex.app.domain.model.BedtimeSuggestion
import com.garverex.app.domain.model.BioTimeComputation
import com.garverex.app.domain.model.Chronotype
import com.garverex.app.domain.model.CircadianPhase
import com.garverex.app.domain.model.CrsResult
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.NormalisedRhythmInput
import com.garverex.app.domain.model.SleepWindow
import com.garverex.app.domain.usecase.CalculateBioTimeUseCase
import com.garverex.app.domain.usecase.CalculateCrsUseCase
import com.garverex.app.domain.usecase.DetectCircadianPhaseUseCase
import com.garverex.app.domain.usecase.EstimateChronotypeUseCase
import com.garverex.app.domain.usecase.EstimateSleepPressureUseCase
import com.garverex.app.domain.usecase.PredictSleepWindowUseCase
import com.garverex.app.domain.usecase.SuggestBedtimeUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/** The J2 pipeline as the dashboard view model chains it, without the platform override. */
class RhythmChainTest {
    /**
     * Holds the output of every stage of one chain run, so a test can assert any stage without
     * recomputing it.
     */
    private data class Result(
        val chronotype: Chronotype,
        val bioTime: BioTimeComputation,
        val crs: CrsResult,
        val phase: CircadianPhase,
        val sleepWindow: SleepWindow,
        val bedtime: BedtimeSuggestion,
    )

    /**
     * A fixed clock at 14:00 keeps the asserted times exact: each BioTime offset is the gap from
     * here, so 14:46 is 46 minutes ahead and 11:10 is 170 minutes behind.
     */
    private val now = LocalDateTime.of(2026, 3, 10, 14, 0)

    /**
     * Measured inputs with an 03:30 midpoint and 8 hours of sleep; dayHrvScore and nightHrvScore
     * keep their defaults and are still passed on below.
     */
    private val measured = NormalisedRhythmInput(
        sleepMidpoint = LocalTime.of(3, 30),
        sleepDurationHours = 8.0,
        sleepRegularityScore = 80.0,
        lightExposureScore = 70.0,
        morningLightExposureScore = 75.0,
        eveningLightExposureScore = 60.0,
        activityTimingScore = 65.0,
        stepsCount = 8_000.0,
        activityMinutes = 40.0,
        hrvScore = 70.0,
        restingHeartRateScore = 60.0,
    )

    private fun chain(
        input: NormalisedRhythmInput,
        history: List<DailySummarySnapshot> = emptyList(),
        wakeTarget: LocalTime? = null,
    ): Result {
        /**
         * With no override and neutral 50/50 answers, the sleep midpoint decides the chronotype:
         * 03:30 gives INTERMEDIATE and 05:30 gives EVENING in the tests below.
         */
        val chronotype = EstimateChronotypeUseCase()(override = null, sleepMidpoint = input.sleepMidpoint, morningAlertness = 50, eveningEnergy = 50)
        val bioTime = CalculateBioTimeUseCase()(
            now = now, chronotype = chronotype, sleepMidpoint = input.sleepMidpoint,
            sleepDurationHours = input.sleepDurationHours, sleepRegularityScore = input.sleepRegularityScore,
            lightExposureScore = input.lightExposureScore, morningLightExposureScore = input.morningLightExposureScore,
            eveningLightExposureScore = input.eveningLightExposureScore, activityTimingScore = input.activityTimingScore,
            stepsCount = input.stepsCount, activityMinutes = input.activityMinutes, hrvScore = input.hrvScore,
            dayHrvScore = input.dayHrvScore, nightHrvScore = input.nightHrvScore,
            restingHeartRateScore = input.restingHeartRateScore, manualPhaseAdjustmentMinutes = 0,
        )
        /**
         * The CRS takes BioTime's offset, so it must run after BioTime; the regularity score is
         * also passed in as the seven-day consistency.
         */
        val crs = CalculateCrsUseCase()(
            sleepRegularityScore = input.sleepRegularityScore, sleepDurationHours = input.sleepDurationHours,
            bioTimeOffsetMinutes = bioTime.offsetMinutes, lightExposureScore = input.lightExposureScore,
            morningLightExposureScore = input.morningLightExposureScore,
            eveningLightExposureScore = input.eveningLightExposureScore, activityTimingScore = input.activityTimingScore,
            stepsCount = input.stepsCount, activityMinutes = input.activityMinutes, hrvScore = input.hrvScore,
            dayHrvScore = input.dayHrvScore, nightHrvScore = input.nightHrvScore,
            restingHeartRateScore = input.restingHeartRateScore,
            sevenDayRhythmConsistency = input.sleepRegularityScore, sleepMidpoint = input.sleepMidpoint,
        )
        val phase = DetectCircadianPhaseUseCase()(bioTime.bioTime)
        /**
         * The window is predicted from the wall-clock time of now together with BioTime and the
         * chronotype, so it needs both earlier steps.
         */
        val window = PredictSleepWindowUseCase()(now.toLocalTime(), bioTime.bioTime, chronotype, input.sleepDurationHours, input.sleepRegularityScore)
        /**
         * Bedtime blends the history, the optional wake target and the predicted window start,
         * which is why it runs last.
         */
        val bedtime = SuggestBedtimeUseCase()(history, chronotype, wakeTarget, window.start)
        return Result(chronotype, bioTime, crs, phase, window, bedtime)
    }

    @Test
    fun measuredInputsGiveBioTimeCrsPhaseSleepWindowAndBedtime() {
        val r = chain(measured)
        // Components 91.4, 69.5, 67.5, 69.25 at equal weights give CRS 74; reference 21:00 + 74% of a day.
        assertEquals(Chronotype.INTERMEDIATE, r.chronotype)
        assertEquals(LocalTime.of(14, 46), r.bioTime.bioTime)
        assertEquals(46, r.bioTime.offsetMinutes)
        assertEquals(95, r.bioTime.confidence)
        // Regularity 80 as seven-day consistency adds 2.4.
        assertEquals(76, r.crs.score)
        assertEquals("Strong rhythm", r.crs.label)
        assertEquals(4, r.crs.contributingFactors.size)
        assertEquals(CircadianPhase.DAY_FOCUS, r.phase)
        // 23:15 moved by 60% of the 46-minute gap, for 8 hours.
        assertEquals(LocalTime.of(23, 43), r.sleepWindow.start)
        // 0.6 × 46 = 27.6 rounds to 28 minutes, which gives 23:43; the end is that start plus the
        // 8 hours slept.
        assertEquals(LocalTime.of(7, 43), r.sleepWindow.end)
        assertEquals(76, r.sleepWindow.confidence)
        // No history yet: 70% predicted start, 30% the intermediate default 23:05.
        assertEquals(LocalTime.of(23, 32), r.bedtime.suggestedBedtime)
        assertEquals(48, r.bedtime.confidence)
    }

    @Test
    fun sleepPressureIsHighInThePredictedWindowAndLowOnceItHasEnded() {
        val window = chain(measured).sleepWindow
        // 03:00 lies inside the 23:43 to 07:43 window, which wraps past midnight.
        assertEquals("High", EstimateSleepPressureUseCase()(LocalTime.of(3, 0), window, 8.0))
        // At 08:00 the 23:43 to 07:43 window has ended: tonight's start is more than eight hours away.
        assertEquals("Low", EstimateSleepPressureUseCase()(LocalTime.of(8, 0), window, 8.0))
    }

    @Test
    fun laterSleepMidpointMovesBioTimeLater() {
        val early = chain(measured)
        // Only the midpoint differs from the measured input, so every change in this result traces
        // back to it.
        val late = chain(measured.copy(sleepMidpoint = LocalTime.of(5, 30)))
        assertEquals(Chronotype.EVENING, late.chronotype)
        // Reference 22:30 (evening, +60 for the midpoint), CRS 70.
        assertEquals(LocalTime.of(15, 18), late.bioTime.bioTime)
        assertEquals(78, late.bioTime.offsetMinutes)
        assertTrue(late.bioTime.offsetMinutes > early.bioTime.offsetMinutes)
    }

    @Test
    fun bedtimeBlendsHistoryWakeTargetAndPredictedStart() {
        val day = DailySummarySnapshot(
            date = LocalDate.of(2026, 3, 9), standardTimeMinutes = 840, displayedBioTimeMinutes = 880,
            bioTimeOffsetMinutes = 40, crsScore = 75, sleepMidpointMinutes = 180, sleepDurationHours = 8.0,
            lightExposureScore = null, activityTimingScore = null, moodValence = 60, moodEnergy = 60,
            moodStability = 60, dataQualityScore = 70,
        )
        // Two identical snapshots on consecutive days make up the history, and the wake target
        // adds a second source, so all three parts of the blend are present.
        val r = chain(measured, history = listOf(day, day.copy(date = LocalDate.of(2026, 3, 8))), wakeTarget = LocalTime.of(7, 0))
        // History 23:00 (55%), wake 07:00 minus 8 h = 23:00 (25%), predicted 23:43 (20%).
        assertEquals(LocalTime.of(23, 9), r.bedtime.suggestedBedtime)
        assertEquals(70, r.bedtime.confidence)
        assertEquals(3, r.bedtime.explanation.size)
    }

    @Test
    fun missingInputsFallBackToDefaults() {
        // Every reading is null here, whether given by position or by name; the parameters not
        // listed keep their defaults.
        val none = NormalisedRhythmInput(null, null, null, null, activityTimingScore = null, hrvScore = null, restingHeartRateScore = null)
        val r = chain(none)
        assertEquals(Chronotype.INTERMEDIATE, r.chronotype)
        // Every component 45: raw BioTime 07:48 is 372 min behind, compressed to 120 + 252 * 0.2 = 170.
        assertEquals(-170, r.bioTime.offsetMinutes)
        assertEquals(LocalTime.of(11, 10), r.bioTime.bioTime)
        assertEquals(42, r.bioTime.confidence)
        // 45 minus 3 per missing group.
        assertEquals(33, r.crs.score)
        // At 33 the label is "Needs support", against "Strong rhythm" at 76 in the first test.
        assertEquals("Needs support", r.crs.label)
        assertEquals(CircadianPhase.DAY_FOCUS, r.phase)
        assertEquals(LocalTime.of(21, 33), r.sleepWindow.start)
        assertEquals(58, r.sleepWindow.confidence)
        assertEquals("Built from chronotype and the current sleep estimate because recent history is limited.", r.bedtime.explanation.first())
    }
}
