/*
 * Turns a history of daily snapshots into timeline entries, each with a short headline and at most
 * two driver lines in one of four languages. invoke sorts by date, keeps the latest days and
 * compares each kept day with the kept day before it. headline picks one label through an ordered
 * chain of thresholds. buildDrivers scores candidate explanations and orders them strongest first,
 * and isPositiveDay decides which supportive drivers may appear. Entries are returned newest
 * first, and localise chooses all wording from literals.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.FeelingTimelineEntry
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.util.DateUtils
import com.garverex.app.util.TimeUtils

/**
 * The class holds no state, so one instance can serve any number of calls.
 */
class BuildFeelingTimelineUseCase {

    /**
     * limit is raised to at least 1, so 0 or a negative value still yields the latest single day.
     * A limit larger than the history keeps every snapshot.
     */
    operator fun invoke(
        history: List<DailySummarySnapshot>,
        language: LocalisationLanguage = LocalisationLanguage.ENGLISH,
        limit: Int = 7
    ): List<FeelingTimelineEntry> {
        if (history.isEmpty()) return emptyList()

        // Sorting first lets takeLast pick the most recent dates whatever the input order.
        // Snapshots with equal dates keep their input order because sortedBy is stable.
        val ordered = history.sortedBy { it.date }
        val visible = ordered.takeLast(limit.coerceAtLeast(1))
        // mapIndexed runs oldest to newest, so index - 1 is the prior kept day. The oldest visible
        // entry has no previous day even when older history exists, and the finished list is
        // reversed to put the newest day first.
        return visible.mapIndexed { index, snapshot ->
            val previous = visible.getOrNull(index - 1)
            val headline = headline(language, snapshot, previous)
            // buildDrivers returns every distinct message sorted by score, so take(2) keeps the
            // two highest, or the single fallback line when nothing applied.
            val drivers = buildDrivers(language, snapshot, previous, isPositiveDay(snapshot))
                .take(2)

            FeelingTimelineEntry(
                epochMillis = TimeUtils.toEpochMillis(snapshot.date),
                dateLabel = DateUtils.formatDisplay(snapshot.date),
                headline = headline,
                drivers = drivers
            )
        }.reversed()
    }

    /**
     * The branches are checked in order and the first match wins, so thin data beats every mood
     * rule and low energy beats stability. Example: quality 50, energy 42 and stability 70 give
     * Lower-energy day.
     */
    private fun headline(
        language: LocalisationLanguage,
        snapshot: DailySummarySnapshot,
        previous: DailySummarySnapshot?
    ): String {
        // The absolute change in BioTime offset minutes from the previous kept day, or 0 when
        // there is none.
        val offsetJump = previous?.let { kotlin.math.abs(snapshot.bioTimeOffsetMinutes - it.bioTimeOffsetMinutes) } ?: 0
        return when {
            snapshot.dataQualityScore < 45 -> localise(
                language,
                "Thin-data day",
                "Den s ridkymi daty",
                "Gyenge adatnap",
                "Dia con pocos datos"
            )
            snapshot.moodEnergy < 40 && snapshot.moodStability < 45 -> localise(
                language,
                "Heavy day",
                "Tezky den",
                "Megterhelo nap",
                "Dia pesado"
            )
            snapshot.moodEnergy < 45 -> localise(
                language,
                "Lower-energy day",
                "Den s nizsi energii",
                "Alacsonyabb energiaju nap",
                "Dia de menos energia"
            )
            // This branch is reached only when energy is at least 45. Stability below 45 or a jump
            // of 75 minutes or more falls through to Unsettled day.
            snapshot.moodStability >= 45 && offsetJump < 75 -> when {
                // Once the offset reaches 90 minutes, its sign picks the label and outranks the
                // Stronger and Steadier checks: +100 gives Later-rhythm day and -100 gives
                // Earlier-rhythm day.
                kotlin.math.abs(snapshot.bioTimeOffsetMinutes) >= 90 && snapshot.bioTimeOffsetMinutes > 0 -> localise(
                    language,
                    "Later-rhythm day",
                    "Pozdejsi rytmicky den",
                    "Kesobbi ritmusnap",
                    "Dia de ritmo mas tardio"
                )
                kotlin.math.abs(snapshot.bioTimeOffsetMinutes) >= 90 && snapshot.bioTimeOffsetMinutes < 0 -> localise(
                    language,
                    "Earlier-rhythm day",
                    "Drivejsi rytmicky den",
                    "Korabbi ritmusnap",
                    "Dia de ritmo mas temprano"
                )
                snapshot.moodValence >= 65 && snapshot.moodEnergy >= 60 && snapshot.moodStability >= 60 -> localise(
                    language,
                    "Stronger day",
                    "Silnejsi den",
                    "Erosebb nap",
                    "Dia mas solido"
                )
                snapshot.moodStability >= 60 && snapshot.crsScore >= 65 -> localise(
                    language,
                    "Steadier day",
                    "Stabilnejsi den",
                    "Stabilabb nap",
                    "Dia mas estable"
                )
                else -> localise(
                    language,
                    "Mixed day",
                    "Smiseny den",
                    "Vegyes nap",
                    "Dia mixto"
                )
            }
            else -> localise(
                language,
                "Unsettled day",
                "Rozkolisany den",
                "Nyugtalanabb nap",
                "Dia inestable"
            )
        }
    }

    /**
     * Each signal adds at most one candidate, scored by how far its value lies past a threshold
     * and scaled by a fixed factor. Candidates are sorted by descending score and duplicates are
     * removed. A fallback line is returned when none qualify, so the result is never empty.
     */
    private fun buildDrivers(
        language: LocalisationLanguage,
        snapshot: DailySummarySnapshot,
        previous: DailySummarySnapshot?,
        positiveDay: Boolean
    ): List<String> {
        val candidates = mutableListOf<DriverCandidate>()
        val offsetJump = previous?.let { kotlin.math.abs(snapshot.bioTimeOffsetMinutes - it.bioTimeOffsetMinutes) } ?: 0

        // A null sleep, light or activity value adds no candidate. Short sleep is checked first,
        // so it applies on positive days too. Example: 5.4 hours scores (6.4 - 5.4) * 20 = 20.
        snapshot.sleepDurationHours?.let { sleepHours ->
            when {
                sleepHours < 6.4 -> candidates += DriverCandidate(
                    score = (6.4 - sleepHours) * 20.0,
                    message = localise(
                        language,
                        "Short sleep likely lowered energy.",
                        "Kratsi spanek pravdepodobne snizil energii.",
                        "A rovidebb alvas valoszinuleg csokkentette az energiat.",
                        "Dormir poco probablemente bajo la energia."
                    )
                )
                // Long sleep counts only on days that are not positive. On a positive day, sleep
                // from 6.4 up to 6.9 hours, or above 8.4 hours, adds no sleep candidate.
                sleepHours > 8.7 && !positiveDay -> candidates += DriverCandidate(
                    score = (sleepHours - 8.7) * 15.0,
                    message = localise(
                        language,
                        "Longer sleep may mean extra recovery was needed.",
                        "Delsi spanek muze znamenat, ze bylo potreba vice obnovy.",
                        "A hosszabb alvas jelezheti, hogy tobb helyreallasra volt szukseg.",
                        "Dormir mas tiempo puede indicar que hacia falta mas recuperacion."
                    )
                )
                // This score is fixed at 18. Light at 78 (78 - 60) ties with it, and the stable
                // sort keeps the earlier-added sleep line first.
                positiveDay && sleepHours in 6.9..8.4 -> candidates += DriverCandidate(
                    score = 18.0,
                    message = localise(
                        language,
                        "Sleep stayed in a supportive range.",
                        "Spanek zustal v podpurnem rozmezi.",
                        "Az alvas tamogato tartomanyban maradt.",
                        "El sueno se mantuvo en una franja favorable."
                    )
                )
            }
        }

        // Light adds only a supportive line, only on positive days and only at 68 or above.
        // Because 60 is subtracted, light at 68 scores 8.
        snapshot.lightExposureScore?.let { light ->
            if (light >= 68.0 && positiveDay) {
                candidates += DriverCandidate(
                    score = light - 60.0,
                    message = localise(
                        language,
                        "Stronger light cues likely supported steadiness.",
                        "Silnejsi svetelne signaly pravdepodobne podporily stabilitu.",
                        "Az erosebb fenyjelek valoszinuleg tamogattak a stabilitast.",
                        "Las senales de luz mas fuertes probablemente apoyaron la estabilidad."
                    )
                )
            }
        }

        // Activity below 50 counts on any day, 60 or more counts only on positive days, and 50 up
        // to 60 adds nothing. Example: 35 scores 15 and 70 scores 18.
        snapshot.activityTimingScore?.let { activity ->
            when {
                activity < 50.0 -> candidates += DriverCandidate(
                    score = 50.0 - activity,
                    message = localise(
                        language,
                        "Movement timing was light, which can reduce daytime drive.",
                        "Nacasovani pohybu bylo slabe, coz muze snizit denni tah.",
                        "A mozgas idozitese gyengebb volt, ami csokkentheti a nappali lendletet.",
                        "El momento del movimiento fue ligero y puede bajar el impulso diurno."
                    )
                )
                activity >= 60.0 && positiveDay -> candidates += DriverCandidate(
                    score = activity - 52.0,
                    message = localise(
                        language,
                        "Movement timing likely supported energy.",
                        "Nacasovani pohybu pravdepodobne podporilo energii.",
                        "A mozgas idozitese valoszinuleg tamogatta az energiat.",
                        "El momento del movimiento probablemente apoyo la energia."
                    )
                )
            }
        }

        // A jump of 60 minutes or more scores a third of the jump, so 90 minutes scores 30. The
        // oldest visible day never gets this line.
        if (offsetJump >= 60) {
            candidates += DriverCandidate(
                score = offsetJump / 3.0,
                message = localise(
                    language,
                    "Timing changed sharply from yesterday, which can reduce steadiness.",
                    "Nacasovani se od vcerejska vyrazne zmenilo, coz muze snizit stabilitu.",
                    "Az idozites tegnaphoz kepest hirtelen valtozott, ami csokkentheti a stabilitast.",
                    "El horario cambio bastante frente a ayer y puede reducir la estabilidad."
                )
            )
        }

        when {
            // CRS below 55 adds a softening line on any day, while 70 or more adds a steadier line
            // only on positive days. Example: CRS 40 scores 15 and CRS 80 scores 20.
            snapshot.crsScore < 55 -> candidates += DriverCandidate(
                score = 55.0 - snapshot.crsScore,
                message = localise(
                    language,
                    "Rhythm support softened across the day.",
                    "Rytmicka opora behem dne zmekla.",
                    "A ritmustamogatas a nap soran gyengult.",
                    "El apoyo ritmico se suavizo durante el dia."
                )
            )
            snapshot.crsScore >= 70 && positiveDay -> candidates += DriverCandidate(
                score = snapshot.crsScore - 60.0,
                message = localise(
                    language,
                    "Rhythm support held steadier.",
                    "Rytmicka opora zustala stabilnejsi.",
                    "A ritmustamogatas stabilabb maradt.",
                    "El apoyo ritmico se mantuvo mas estable."
                )
            )
        }

        // Sorting puts the strongest driver first for take(2) in invoke. The fallback line appears
        // only when no candidate was added.
        return candidates
            .sortedByDescending { it.score }
            .map { it.message }
            .distinct()
            .ifEmpty {
                listOf(
                    localise(
                        language,
                        "No single driver stood out more than the others.",
                        "Zadny jediny signal nevycnival nad ostatni.",
                        "Egy jel sem emelkedett ki a tobbi kozul.",
                        "Ningun factor destaco claramente sobre los demas."
                    )
                )
            }
    }

    /**
     * All five thresholds must hold. A snapshot with quality 50 is never positive even with strong
     * mood, and that also blocks every supportive driver for it.
     */
    private fun isPositiveDay(snapshot: DailySummarySnapshot): Boolean =
        snapshot.moodValence >= 60 &&
            snapshot.moodEnergy >= 55 &&
            snapshot.moodStability >= 55 &&
            snapshot.crsScore >= 60 &&
            snapshot.dataQualityScore >= 55

    /**
     * The when has no else branch, so adding a LocalisationLanguage constant stops this from
     * compiling until another string is supplied.
     */
    private fun localise(
        language: LocalisationLanguage,
        english: String,
        czech: String,
        hungarian: String,
        spanish: String
    ): String = when (language) {
        LocalisationLanguage.ENGLISH -> english
        LocalisationLanguage.CZECH -> czech
        LocalisationLanguage.HUNGARIAN -> hungarian
        LocalisationLanguage.SPANISH -> spanish
    }

    /**
     * Pairs a driver message with its ranking score. The scores of different signals are compared
     * directly, even though each is scaled by its own factor.
     */
    private data class DriverCandidate(
        val score: Double,
        val message: String
    )
}
