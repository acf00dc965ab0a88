/*
 * Turns one day's rhythm readings into three or four short advice sentences in the chosen
 * language. invoke works through fixed categories in a set order: rhythm score, sleep length,
 * BioTime offset, sleep pressure, mood and data quality. Each category adds at most one sentence,
 * except a large offset, which adds an explanation plus one ranked daily action. That action comes
 * from building candidate DailyAction entries out of NormalisedRhythmInput for the later or
 * earlier direction and keeping the one with the highest impact score. Drivers and instructions
 * are written in English and translated afterwards by exact-text lookup, and every sentence goes
 * through localise, which picks one of four parallel strings.
 */
package com.garverex.app.domain.usecase

import com.garverex.app.domain.model.BioTimeComputation
import com.garverex.app.domain.model.CrsResult
import com.garverex.app.domain.model.DataQuality
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.MoodEstimate
import com.garverex.app.domain.model.NormalisedRhythmInput
import com.garverex.app.util.TimeUtils
import java.time.LocalTime
import java.time.temporal.ChronoUnit

/**
 * Holds no state, so one instance can be reused for any number of calls; each result depends only
 * on that call's arguments.
 */
class BuildInsightsUseCase {
    /**
     * Earlier categories take priority, because only the first four collected sentences are
     * returned. The list is padded with general advice until it has at least three entries and,
     * where possible, four, so the result is always three or four sentences long.
     */
    operator fun invoke(
        crsResult: CrsResult,
        bioTimeComputation: BioTimeComputation,
        normalisedRhythmInput: NormalisedRhythmInput,
        moodEstimate: MoodEstimate,
        sleepPressureLabel: String,
        dataQuality: DataQuality,
        sleepDurationHours: Double?,
        language: LocalisationLanguage = LocalisationLanguage.ENGLISH,
    ): List<String> {
        // A linked set keeps insertion order, which decides which sentences survive the final cut
        // to four, and it also drops a sentence added twice.
        val insights = linkedSetOf<String>()
        // A missing duration counts as 7.5 hours, which falls in the 6.75 to 8.75 band below that
        // adds nothing, so no sleep data means no sleep sentence rather than a false warning.
        val sleepDuration = sleepDurationHours ?: 7.5
        // A positive offset is read as BioTime later than the clock and a negative one as earlier;
        // the offset branches and buildLargeOffsetInsights both rely on that sign.
        val offsetMinutes = bioTimeComputation.offsetMinutes

        // The bands are tested from the top, so exactly one sentence is always added here. A score
        // of 65 fails the 80 check and takes the 60 branch, and anything under 40 falls to else.
        when {
            crsResult.score >= 80 -> insights += localise(
                language,
                "Your recent rhythm looks settled. Keeping one familiar cue, such as a similar wake time, may help it stay steady.",
                "Váš nedávný rytmus působí stabilně. Pomůže držet jeden známý opěrný bod, třeba podobný čas probuzení.",
                "A közelmúlt ritmusa stabilnak tűnik. Segíthet, ha megtartasz egy ismerős támpontot, például hasonló ébredési időt.",
                "Tu ritmo reciente parece estable. Mantener una referencia conocida, como una hora de despertar parecida, puede ayudar.",
            )
            crsResult.score >= 60 -> insights += localise(
                language,
                "Your rhythm looks reasonably steady. Small, repeatable sleep and light cues should be enough today.",
                "Rytmus vypadá poměrně stabilně. Dnes pravděpodobně stačí malé opakovatelné signály spánku a světla.",
                "A ritmusod elég stabilnak tűnik. Ma elég lehet néhány kicsi, ismételhető alvás- és fényjel.",
                "Tu ritmo parece bastante estable. Hoy bastan señales pequeñas y repetibles de sueño y luz.",
            )
            crsResult.score >= 40 -> insights += localise(
                language,
                "Your rhythm looks a little mixed right now. One steady cue is more useful than trying to change everything.",
                "Rytmus teď působí trochu smíšeně. Jeden stabilní signál je užitečnější než měnit všechno najednou.",
                "A ritmusod most kissé vegyesnek tűnik. Egy stabil jel hasznosabb, mint mindent egyszerre megváltoztatni.",
                "Tu ritmo se ve algo mezclado ahora. Una señal estable ayuda más que intentar cambiarlo todo.",
            )
            else -> insights += localise(
                language,
                "Your timing looks unsettled today. A simpler day with one reliable routine cue may feel better.",
                "Dnešní načasování působí rozkolísaně. Jednodušší den s jedním spolehlivým bodem rutiny může sedět lépe.",
                "A mai időzítés nyugtalanabbnak tűnik. Egy egyszerűbb nap, egy megbízható rutinnal, jobb lehet.",
                "Tu horario parece menos estable hoy. Un día más sencillo con una rutina fiable puede sentirse mejor.",
            )
        }

        when {
            // Only the first matching band fires, so 5.5 hours gives the "quite short" text alone.
            // Durations from 6.75 up to and including 8.75 match no branch and add nothing.
            sleepDuration < 6.0 -> insights += localise(
                language,
                "Sleep has been quite short recently, which may lower energy and make the day feel heavier.",
                "Spánek byl poslední dobou poměrně krátký. To může snížit energii a den pak působí těžší.",
                "Az alvás mostanában elég rövid volt. Ez csökkentheti az energiát, és nehezebbnek érezheted a napot.",
                "El sueño ha sido bastante corto últimamente. Esto puede bajar la energía y hacer que el día pese más.",
            )
            sleepDuration < 6.75 -> insights += localise(
                language,
                "Sleep looks a little short, so a gentler pace may support energy better today.",
                "Spánek vypadá trochu kratší, proto dnes může energii lépe podpořit jemnější tempo.",
                "Az alvás kissé rövidnek tűnik, ezért ma a kíméletesebb tempó jobban támogathatja az energiát.",
                "El sueño parece algo corto, así que hoy puede ayudar un ritmo más suave.",
            )
            sleepDuration > 8.75 -> insights += localise(
                language,
                "Longer sleep may mean your system is asking for extra recovery right now.",
                "Delší spánek může znamenat, že si tělo právě říká o více regenerace.",
                "A hosszabb alvás jelezheti, hogy a szervezeted most több regenerációt kér.",
                "Dormir más tiempo puede indicar que tu sistema necesita más recuperación ahora.",
            )
        }

        when {
            // The absolute check comes first, so the plain 90 and 45 branches only see offsets of
            // 45 to 119 in either direction. For example, -130 goes here as an earlier shift, -100
            // takes the -90 branch, and anything from -44 to 44 adds nothing.
            kotlin.math.abs(offsetMinutes) >= 120 -> {
                // Adds two sentences at once, so a large offset can fill half of the four slots by
                // itself.
                insights += buildLargeOffsetInsights(offsetMinutes, normalisedRhythmInput, language)
            }
            offsetMinutes >= 90 -> insights += localise(
                language,
                "Your BioTime appears later than clock time. Treat this as a prompt for one gentle morning cue, not a warning.",
                "BioTime vychází později než hodinový čas. Berte to jako výzvu k jednomu jemnému rannímu signálu, ne jako varování.",
                "A BioTime későbbinek látszik, mint az óra szerinti idő. Tekints rá egy gyengéd reggeli jelzésként, nem figyelmeztetésként.",
                "Tu BioTime aparece más tarde que la hora del reloj. Tómalo como una señal suave para la mañana, no como una advertencia.",
            )
            offsetMinutes >= 45 -> insights += localise(
                language,
                "Your BioTime appears a little later than local time, so a calmer final hour may help tonight.",
                "BioTime vychází o něco později než místní čas, proto dnes může pomoci klidnější poslední hodina.",
                "A BioTime kissé későbbinek tűnik a helyi időnél, ezért ma este segíthet egy nyugodtabb utolsó óra.",
                "Tu BioTime parece un poco más tarde que la hora local, así que una última hora más tranquila puede ayudar esta noche.",
            )
            offsetMinutes <= -90 -> insights += localise(
                language,
                "Your BioTime appears earlier than clock time. A steady late-afternoon or evening cue may help it soften.",
                "BioTime vychází dříve než hodinový čas. Stabilní pozdně odpolední nebo večerní signál ho může jemně posunout.",
                "A BioTime korábbinak látszik, mint az óra szerinti idő. Egy stabil késő délutáni vagy esti jel segíthet lágyítani.",
                "Tu BioTime aparece más temprano que la hora del reloj. Una señal estable por la tarde o noche puede suavizarlo.",
            )
            offsetMinutes <= -45 -> insights += localise(
                language,
                "Your BioTime appears a little earlier than local time, which may make an earlier wind-down feel natural.",
                "BioTime vychází o něco dříve než místní čas, takže dřívější zklidnění může působit přirozeně.",
                "A BioTime kissé korábbinak tűnik a helyi időnél, ezért a korábbi lecsendesedés természetesebb lehet.",
                "Tu BioTime parece un poco más temprano que la hora local, por eso puede sentirse natural bajar el ritmo antes.",
            )
        }

        // The match is exact and case-sensitive against English labels whatever the output
        // language, so any other label, including a different casing, adds nothing.
        when (sleepPressureLabel) {
            "High" -> insights += localise(
                language,
                "Sleep pressure looks high now, so a quiet wind-down may feel more natural tonight.",
                "Spánkový tlak teď vypadá vyšší, takže klidné ztišení může dnes večer působit přirozeněji.",
                "Az alvásnyomás most magasabbnak tűnik, ezért ma este természetesebb lehet a csendes lecsendesedés.",
                "La presión de sueño parece alta ahora, así que una bajada tranquila puede sentirse más natural esta noche.",
            )
            "Low" -> insights += localise(
                language,
                "Sleep pressure still looks light, so forcing an early bedtime may feel harder than usual.",
                "Spánkový tlak je zatím lehký, takže nutit velmi brzké spaní může být těžší než obvykle.",
                "Az alvásnyomás még könnyűnek tűnik, ezért a túl korai lefekvés erőltetése nehezebb lehet.",
                "La presión de sueño aún parece baja, así que forzar una hora temprana puede costar más de lo habitual.",
            )
            "Rising" -> insights += localise(
                language,
                "Sleep pressure is building gradually. Keeping the evening calm may help sleep arrive more smoothly.",
                "Spánkový tlak postupně roste. Klidnější večer může pomoci, aby spánek přišel plynuleji.",
                "Az alvásnyomás fokozatosan épül. A nyugodt este segíthet, hogy az alvás simábban érkezzen.",
                "La presión de sueño va subiendo poco a poco. Una tarde tranquila puede ayudar a que el sueño llegue mejor.",
            )
        }

        when {
            // Only the first true condition counts. With energy 75 and stability 40 the first test
            // fails on stability, the second fails on energy, and the third adds the "less
            // settled" sentence.
            moodEstimate.energy >= 70 && moodEstimate.stability >= 65 -> insights += localise(
                language,
                "Energy and steadiness both look supportive for focused tasks and clearer thinking.",
                "Energie i stabilita teď podporují soustředěné úkoly a jasnější myšlení.",
                "Az energia és a stabilitás most támogatja a fókuszált feladatokat és a tisztább gondolkodást.",
                "La energía y la estabilidad apoyan tareas de enfoque y pensamiento más claro.",
            )
            moodEstimate.energy < 40 -> insights += localise(
                language,
                "Energy looks reduced today, so lighter demands and more breaks may suit you better.",
                "Energie dnes vypadá nižší, proto mohou lépe sedět lehčí nároky a více přestávek.",
                "Ma alacsonyabbnak tűnik az energia, ezért a könnyebb terhelés és több szünet jobban illhet.",
                "La energía parece más baja hoy, así que pueden venir mejor menos exigencia y más pausas.",
            )
            moodEstimate.stability < 45 -> insights += localise(
                language,
                "Your pattern looks less settled today, so pacing and simpler structure may help.",
                "Dnešní vzorec působí méně stabilně, proto může pomoci pomalejší tempo a jednodušší struktura.",
                "A mai mintázat kevésbé stabilnak tűnik, ezért segíthet a tempózás és az egyszerűbb szerkezet.",
                "Tu patrón se ve menos estable hoy, así que puede ayudar un ritmo más pausado y una estructura simple.",
            )
        }

        when {
            // A score below 40 gives the limited-data text and 40 to 69 the partial-coverage text;
            // 70 or more adds nothing.
            dataQuality.score < 40 -> insights += localise(
                language,
                "Today's estimate uses limited data, so treat it as a gentle guide while GarveRex calibrates.",
                "Dnešní odhad používá málo dat, proto ho při kalibraci berte jen jako jemné vodítko.",
                "A mai becslés kevés adatból dolgozik, ezért kalibráció közben csak gyengéd iránytűként kezeld.",
                "La estimación de hoy usa pocos datos; mientras GarveRex calibra, tómala solo como una guía suave.",
            )
            dataQuality.score < 70 -> insights += localise(
                language,
                "Today's estimate has partial data coverage. The broader trend matters more than one reading.",
                "Dnešní odhad má jen částečné pokrytí dat. Širší trend je důležitější než jedno měření.",
                "A mai becslés csak részleges adatfedettségű. A szélesebb trend fontosabb, mint egyetlen mérés.",
                "La estimación de hoy tiene datos parciales. La tendencia general importa más que una sola lectura.",
            )
        }

        // The category blocks above always add at least the rhythm sentence, so padding starts
        // from a size of at least one. A single sentence becomes two here and three at the next
        // check, while two become four.
        if (insights.size < 3) {
            insights += localise(
                language,
                "The clearest signal to watch is whether your BioTime stays close to the same part of the day across the week.",
                "Nejjasnější signál je, zda BioTime během týdne zůstává v podobné části dne.",
                "A legfontosabb jel az, hogy a BioTime a hét során hasonló napszakban marad-e.",
                "La señal más clara es si tu BioTime se mantiene cerca de la misma parte del día durante la semana.",
            )
        }
        // Runs after the first padding step, so a list that reached exactly three there still
        // gains this sentence and ends at four.
        if (insights.size < 4) {
            insights += localise(
                language,
                "If the day feels off, regular light exposure, movement, and a calmer evening usually help more than forcing big changes.",
                "Když den nesedí, pravidelné světlo, pohyb a klidnější večer obvykle pomohou víc než velké změny.",
                "Ha furcsának érzed a napot, a rendszeres fény, mozgás és nyugodtabb este általában többet segít, mint a nagy változtatások.",
                "Si el día se siente raro, luz regular, movimiento y una tarde más tranquila suelen ayudar más que grandes cambios.",
            )
        }

        // Up to seven sentences can be collected: one each for rhythm, sleep, pressure, mood and
        // data quality, plus two for a large offset. Cutting to the first four drops the later
        // categories first.
        return insights.take(4)
    }

    /**
     * Explains a shift of two hours or more and attaches one concrete step, choosing the step from
     * whichever input deviates most in the direction of the shift.
     */
    private fun buildLargeOffsetInsights(
        offsetMinutes: Int,
        normalisedRhythmInput: NormalisedRhythmInput,
        language: LocalisationLanguage,
    ): List<String> {
        // Only offsets of absolute value 120 or more reach this method, so zero never occurs and
        // the sign alone picks the direction.
        val isLaterThanClock = offsetMinutes > 0
        // Later shifts get advance-style candidates such as morning light and earlier waking;
        // earlier shifts get delay-style ones such as afternoon light and later bedtimes.
        val action = chooseHighestImpactAction(isLaterThanClock, normalisedRhythmInput)
        val direction = if (isLaterThanClock) {
            localise(language, "later", "pozdější", "későbbi", "más tardío")
        } else {
            localise(language, "earlier", "dřívější", "korábbi", "más temprano")
        }
        // The driver and instruction are stored as English text and translated here by exact
        // match. Text that has no entry in the lookup stays in English.
        val driver = localiseDriver(language, action.driver)
        val instruction = localiseInstruction(language, action.instruction)

        // The first sentence names the direction and the chosen driver; the second is the
        // instruction behind a localised "one step today" prefix.
        return listOf(
            localise(
                language,
                "Why this BioTime: GarveRex is seeing a stronger $direction pattern today. The clearest cue appears to be $driver.",
                "Proč toto BioTime: GarveRex dnes vidí výraznější $direction vzorec. Nejjasnější signál je $driver.",
                "Miért ez a BioTime: A GarveRex ma erősebb $direction mintát lát. A legtisztább jel: $driver.",
                "Por qué este BioTime: GarveRex ve hoy un patrón $direction más fuerte. La señal más clara parece ser $driver.",
            ),
            "${dailyActionPrefix(language)} $instruction",
        )
    }

    /**
     * Picks the candidate with the largest impact score from the builder for the shift direction,
     * or a general light cue when no rule produced a candidate.
     */
    private fun chooseHighestImpactAction(
        isLaterThanClock: Boolean,
        normalisedRhythmInput: NormalisedRhythmInput,
    ): DailyAction {
        val candidates = if (isLaterThanClock) {
            buildLaterShiftActions(normalisedRhythmInput)
        } else {
            buildEarlierShiftActions(normalisedRhythmInput)
        }

        // maxByOrNull returns the first of several equal maxima, so on a tie the candidate added
        // earliest in the builder wins. The fallback's score of 1.0 is never compared; it is used
        // only when the list is empty.
        return candidates.maxByOrNull { it.impactScore }
            ?: if (isLaterThanClock) {
                DailyAction(
                    impactScore = 1.0,
                    driver = "the combined sleep, light, movement, and recovery signals are mixed",
                    instruction = "Spend 20 minutes outside within one hour of waking. Keep the rest of the day normal.",
                )
            } else {
                DailyAction(
                    impactScore = 1.0,
                    driver = "the combined sleep, light, movement, and recovery signals are mixed",
                    instruction = "Use gentle bright light for 20 minutes in the late afternoon. Keep the evening calm.",
                )
            }
    }

    /**
     * Each rule adds at most one candidate, and its impact is how far the input sits past that
     * rule's threshold. A score just under a threshold therefore gives a small impact, and missing
     * inputs mostly add no candidate at all.
     */
    private fun buildLaterShiftActions(normalisedRhythmInput: NormalisedRhythmInput): List<DailyAction> {
        val actions = mutableListOf<DailyAction>()

        // The dedicated morning score is preferred, with the general light score as the fallback;
        // if both are null the rule is skipped.
        val morningLight = normalisedRhythmInput.morningLightExposureScore ?: normalisedRhythmInput.lightExposureScore
        // A morning light score of 30 gives an impact of 42 − 30 = 12.
        if (morningLight != null && morningLight < 42.0) {
            actions += DailyAction(
                impactScore = 42.0 - morningLight,
                driver = "limited phone-measured morning light",
                instruction = "Spend 20 minutes outside within one hour of waking.",
            )
        }

        val eveningLight = normalisedRhythmInput.eveningLightExposureScore
        // An evening score of 20 gives an impact of 38 − 20 = 18.
        if (eveningLight != null && eveningLight < 38.0) {
            actions += DailyAction(
                impactScore = 38.0 - eveningLight,
                driver = "phone-measured bright late-evening light",
                instruction = "Dim lights and screens for the last 90 minutes before bed tonight.",
            )
        }

        // Step and activity-minute shortfalls compared on a step scale, then converted back to minutes
        val stepCatchUp = 5500.0 - (normalisedRhythmInput.stepsCount ?: 5500.0)
        // Minutes are scaled by 160 so they can be compared with the step shortfall. A null count
        // yields a shortfall of zero, and any surplus turns negative.
        val movementGap = (30.0 - (normalisedRhythmInput.activityMinutes ?: 30.0)) * 160.0
        // With 3,900 steps the step shortfall is 1,600, and with 20 activity minutes the gap is 10
        // × 160 = 1,600; the larger of the two divided by 160 gives a score of 10. Surpluses are
        // clamped to zero.
        val movementScore = maxOf(0.0, maxOf(stepCatchUp, movementGap) / 160.0)
        // A null timing score counts as 55 in this test, which does not pass on its own, but as 50
        // in the impact below, where it contributes zero. A timing score of 40 gives 50 − 40 = 10,
        // compared against the movement score.
        if ((normalisedRhythmInput.activityTimingScore ?: 55.0) < 50.0 || movementScore > 0.0) {
            actions += DailyAction(
                impactScore = maxOf(50.0 - (normalisedRhythmInput.activityTimingScore ?: 50.0), movementScore),
                driver = "light daytime movement",
                instruction = "Take one easy 20-minute walk before mid-afternoon.",
            )
        }

        // Comparing the nullable result with true makes a null regularity score skip the rule, so
        // the elvis default in the impact is never used.
        if (normalisedRhythmInput.sleepRegularityScore?.let { it < 55.0 } == true) {
            actions += DailyAction(
                impactScore = 55.0 - (normalisedRhythmInput.sleepRegularityScore ?: 55.0),
                driver = "inconsistent sleep timing",
                instruction = "Wake up tomorrow at about the same time as today, within 15 minutes.",
            )
        }

        // Reads the sleep duration from the rhythm input, not from invoke's own sleepDurationHours
        // parameter. A value of 5.5 gives (6.5 − 5.5) × 10 = 10.
        normalisedRhythmInput.sleepDurationHours?.let { sleepDuration ->
            if (sleepDuration < 6.5) {
                actions += DailyAction(
                    impactScore = (6.5 - sleepDuration) * 10.0,
                    driver = "short recent sleep",
                    instruction = "Start a simple wind-down tonight and go to bed 20 minutes earlier.",
                )
            }
        }

        // A midpoint of 05:00 lies 90 minutes after the 03:30 reference and gives 90 / 6 = 15. The
        // division is by a Double, so the impact keeps its fractional part.
        normalisedRhythmInput.sleepMidpoint?.let { midpoint ->
            val driftMinutes = minutesFromReference(midpoint, LocalTime.of(3, 30))
            if (driftMinutes > 45) {
                actions += DailyAction(
                    impactScore = driftMinutes / 6.0,
                    driver = "late recent sleep timing",
                    instruction = "Wake up 15 minutes earlier tomorrow. Keep the rest of the routine the same.",
                )
            }
        }

        return actions
    }

    /**
     * Mirrors the later-shift builder with the opposite cues. Here most rules fire when a score is
     * high rather than low, and impact again measures the distance past each threshold.
     */
    private fun buildEarlierShiftActions(normalisedRhythmInput: NormalisedRhythmInput): List<DailyAction> {
        val actions = mutableListOf<DailyAction>()

        val morningLight = normalisedRhythmInput.morningLightExposureScore ?: normalisedRhythmInput.lightExposureScore
        // A morning light score of 85 gives an impact of 15; a missing morning score falls back to
        // the general light score.
        if (morningLight != null && morningLight > 70.0) {
            actions += DailyAction(
                impactScore = morningLight - 70.0,
                driver = "very strong early morning light",
                instruction = "Delay bright outdoor light by 30 minutes tomorrow morning.",
            )
        }

        val eveningLight = normalisedRhythmInput.eveningLightExposureScore
        // An evening score of 78 gives an impact of 8, and a null score skips the rule.
        if (eveningLight != null && eveningLight > 70.0) {
            actions += DailyAction(
                impactScore = eveningLight - 70.0,
                driver = "very dim late afternoon or evening light",
                instruction = "Use gentle bright room light or daylight for 20 minutes in the late afternoon.",
            )
        }

        // Both defaults fall short of their thresholds, so a null minutes value or a null timing
        // score keeps this rule from firing.
        if ((normalisedRhythmInput.activityMinutes ?: 30.0) >= 45.0 &&
            (normalisedRhythmInput.activityTimingScore ?: 50.0) >= 60.0
        ) {
            // With 55 activity minutes and a timing score of 68, the impact is max(10, 8) = 10.
            // The defaults inside are never used, because the condition above already required
            // both values to be present.
            actions += DailyAction(
                impactScore = maxOf(
                    (normalisedRhythmInput.activityMinutes ?: 45.0) - 45.0,
                    (normalisedRhythmInput.activityTimingScore ?: 60.0) - 60.0,
                ),
                driver = "activity that is weighted early in the day",
                instruction = "Move one easy walk or light activity to the late afternoon.",
            )
        }

        // A score of exactly 70 still adds a candidate with zero impact, and a zero-impact
        // candidate beats the fallback because the fallback is only used when the list is empty.
        if (normalisedRhythmInput.sleepRegularityScore?.let { it >= 70.0 } == true) {
            actions += DailyAction(
                impactScore = (normalisedRhythmInput.sleepRegularityScore ?: 70.0) - 70.0,
                driver = "a steady early routine",
                instruction = "Go to bed 15 minutes later tonight. Keep the rest of the routine the same.",
            )
        }

        normalisedRhythmInput.sleepMidpoint?.let { midpoint ->
            val driftMinutes = minutesFromReference(midpoint, LocalTime.of(3, 30))
            // The mirror of the late-sleep rule. A 02:00 midpoint gives −90 and an impact of 15; a
            // 22:00 midpoint gives −330.
            if (driftMinutes < -45) {
                actions += DailyAction(
                    impactScore = kotlin.math.abs(driftMinutes) / 6.0,
                    driver = "early recent sleep timing",
                    instruction = "Go to bed 15 minutes later tonight, then keep that timing for a few days.",
                )
            }
        }

        return actions
    }

    /**
     * Wrapped across midnight to −720 .. +720 minutes, so an evening time reads as early, not as
     * nearly a day late. Seconds are ignored.
     */
    private fun minutesFromReference(actual: LocalTime, reference: LocalTime): Int {
        // Seconds are dropped before the difference is taken, so 05:00:59 counts the same as
        // 05:00, and a drift of exactly 45 minutes does not pass the 45-minute tests.
        return TimeUtils.minutesBetween(reference, actual.truncatedTo(ChronoUnit.MINUTES))
    }

    /**
     * The impact score is used only for ranking inside chooseHighestImpactAction. The driver and
     * instruction are English texts that must match the lookup keys in localiseDriver and
     * localiseInstruction exactly to be translated.
     */
    private data class DailyAction(
        val impactScore: Double,
        val driver: String,
        val instruction: String,
    )

    /**
     * The when has no else branch, so it covers every language constant, and adding a language
     * will fail to compile until a prefix is added here.
     */
    private fun dailyActionPrefix(language: LocalisationLanguage): String {
        return when (language) {
            LocalisationLanguage.ENGLISH -> "One step today:"
            LocalisationLanguage.CZECH -> "Jeden krok dnes:"
            LocalisationLanguage.HUNGARIAN -> "Mai egy lépés:"
            LocalisationLanguage.SPANISH -> "Un paso hoy:"
        }
    }

    /**
     * Translates a driver by exact match on its English text, so changing a driver string in a
     * builder without changing its key here silently leaves it in English.
     */
    private fun localiseDriver(
        language: LocalisationLanguage,
        driver: String,
    ): String {
        // Unknown drivers are returned unchanged, which yields English text in every language
        // rather than an error.
        return when (driver) {
            "limited morning light" -> localise(
                language,
                "limited morning light",
                "málo ranního světla",
                "kevés reggeli fény",
                "poca luz por la mañana",
            )
            "limited phone-measured morning light" -> localise(
                language,
                "limited phone-measured morning light",
                "omezene ranni svetlo namerene telefonem",
                "korlatozott, telefon altal mert reggeli feny",
                "luz matinal limitada segun el telefono",
            )
            "phone-measured bright late-evening light" -> localise(
                language,
                "phone-measured bright late-evening light",
                "jasne pozdni vecerni svetlo namerene telefonem",
                "telefon altal mert eros keso esti feny",
                "luz brillante tarde por la noche medida por el telefono",
            )
            "inconsistent sleep timing" -> localise(
                language,
                "inconsistent sleep timing",
                "nepravidelné načasování spánku",
                "ingadozó alvásidőzítés",
                "horarios de sueño irregulares",
            )
            "short recent sleep" -> localise(
                language,
                "short recent sleep",
                "krátký nedávný spánek",
                "rövid közelmúltbeli alvás",
                "sueño reciente corto",
            )
            "late recent sleep timing" -> localise(
                language,
                "late recent sleep timing",
                "pozdní nedávné načasování spánku",
                "késői közelmúltbeli alvásidőzítés",
                "horario de sueño reciente tardío",
            )
            "very strong early morning light" -> localise(
                language,
                "very strong early morning light",
                "velmi silné ranní světlo",
                "nagyon erős kora reggeli fény",
                "luz muy intensa temprano por la mañana",
            )
            "very dim late afternoon or evening light" -> localise(
                language,
                "very dim late afternoon or evening light",
                "velmi slabé pozdně odpolední nebo večerní světlo",
                "nagyon gyenge késő délutáni vagy esti fény",
                "luz muy tenue al final de la tarde o por la noche",
            )
            "activity that is weighted early in the day" -> localise(
                language,
                "activity that is weighted early in the day",
                "aktivita soustředěná příliš brzy během dne",
                "túl korai napszakra eső aktivitás",
                "actividad concentrada demasiado temprano",
            )
            "a steady early routine" -> localise(
                language,
                "a steady early routine",
                "stabilní časná rutina",
                "stabil korai rutin",
                "una rutina temprana estable",
            )
            "early recent sleep timing" -> localise(
                language,
                "early recent sleep timing",
                "časné nedávné načasování spánku",
                "korai közelmúltbeli alvásidőzítés",
                "horario de sueño reciente temprano",
            )
            "light daytime movement" -> localise(
                language,
                "light daytime movement",
                "málo denního pohybu",
                "kevés nappali mozgás",
                "poco movimiento durante el día",
            )
            "bright late-evening light" -> localise(
                language,
                "bright late-evening light",
                "jasné světlo pozdě večer",
                "erős késő esti fény",
                "luz brillante tarde por la noche",
            )
            "the combined sleep, light, movement, and recovery signals are mixed" -> localise(
                language,
                "the combined sleep, light, movement, and recovery signals are mixed",
                "smíšené signály spánku, světla, pohybu a regenerace",
                "az alvás, fény, mozgás és regeneráció vegyes jelei",
                "señales mixtas de sueño, luz, movimiento y recuperación",
            )
            else -> driver
        }
    }

    /**
     * Keys are the exact English instructions produced by the builders and by the fallback
     * actions. The English branch of each entry passes the input straight through.
     */
    private fun localiseInstruction(
        language: LocalisationLanguage,
        instruction: String,
    ): String {
        // An instruction without a matching key falls through to else and is shown in English,
        // even when another language was requested.
        return when (instruction) {
            "Spend 20 minutes outside within one hour of waking." -> localise(
                language,
                instruction,
                "Během hodiny po probuzení buďte 20 minut venku.",
                "Ébredés után egy órán belül tölts 20 percet kint.",
                "Pasa 20 minutos al aire libre durante la primera hora después de despertar.",
            )
            "Spend 20 minutes outside within one hour of waking. Keep the rest of the day normal." -> localise(
                language,
                instruction,
                "Během hodiny po probuzení buďte 20 minut venku. Zbytek dne nechte běžný.",
                "Ébredés után egy órán belül tölts 20 percet kint. A nap többi része maradjon szokásos.",
                "Pasa 20 minutos al aire libre durante la primera hora después de despertar. Mantén normal el resto del día.",
            )
            "Dim lights and screens for the last 90 minutes before bed tonight." -> localise(
                language,
                instruction,
                "Dnes večer ztlumte světla a obrazovky posledních 90 minut před spaním.",
                "Ma este az utolsó 90 percben lefekvés előtt tompítsd a fényeket és képernyőket.",
                "Esta noche baja las luces y las pantallas durante los últimos 90 minutos antes de dormir.",
            )
            "Take one easy 20-minute walk before mid-afternoon." -> localise(
                language,
                instruction,
                "Dejte si jednu lehkou 20minutovou procházku před polovinou odpoledne.",
                "Tegyél egy könnyű 20 perces sétát kora délutánig.",
                "Da un paseo suave de 20 minutos antes de media tarde.",
            )
            "Start a simple wind-down tonight and go to bed 20 minutes earlier." -> localise(
                language,
                instruction,
                "Dnes večer začněte jednoduché zklidnění a jděte spát o 20 minut dříve.",
                "Ma este kezdj egyszerű lecsendesedést, és feküdj le 20 perccel korábban.",
                "Esta noche empieza una bajada sencilla y acuéstate 20 minutos antes.",
            )
            "Wake up tomorrow at about the same time as today, within 15 minutes." -> localise(
                language,
                instruction,
                "Zítra vstaňte přibližně ve stejnou dobu jako dnes, s rozdílem do 15 minut.",
                "Holnap nagyjából ugyanakkor ébredj, mint ma, legfeljebb 15 perc eltéréssel.",
                "Mañana despiértate casi a la misma hora que hoy, con una diferencia máxima de 15 minutos.",
            )
            "Delay bright outdoor light by 30 minutes tomorrow morning." -> localise(
                language,
                instruction,
                "Zítra ráno odložte jasné venkovní světlo o 30 minut.",
                "Holnap reggel halaszd el az erős kinti fényt 30 perccel.",
                "Mañana por la mañana retrasa 30 minutos la luz exterior brillante.",
            )
            "Use gentle bright room light or daylight for 20 minutes in the late afternoon." -> localise(
                language,
                instruction,
                "Pozdě odpoledne použijte 20 minut jemného jasného pokojového nebo denního světla.",
                "Késő délután használj 20 perc gyengéd, erős szobafényt vagy nappali fényt.",
                "Usa luz suave y brillante, natural o interior, durante 20 minutos al final de la tarde.",
            )
            "Use gentle bright light for 20 minutes in the late afternoon. Keep the evening calm." -> localise(
                language,
                instruction,
                "Pozdě odpoledne použijte 20 minut jemného jasného světla. Večer nechte klidný.",
                "Késő délután használj 20 perc gyengéd, erős fényt. Az este maradjon nyugodt.",
                "Usa luz suave y brillante durante 20 minutos al final de la tarde. Mantén tranquila la noche.",
            )
            "Wake up 15 minutes earlier tomorrow. Keep the rest of the routine the same." -> localise(
                language,
                instruction,
                "Zítra vstaňte o 15 minut dříve. Zbytek rutiny nechte stejný.",
                "Holnap kelj 15 perccel korábban. A rutin többi része maradjon ugyanaz.",
                "Mañana despiértate 15 minutos antes. Mantén igual el resto de la rutina.",
            )
            "Go to bed 15 minutes later tonight. Keep the rest of the routine the same." -> localise(
                language,
                instruction,
                "Dnes jděte spát o 15 minut později. Zbytek rutiny nechte stejný.",
                "Ma feküdj le 15 perccel később. A rutin többi része maradjon ugyanaz.",
                "Esta noche acuéstate 15 minutos más tarde. Mantén igual el resto de la rutina.",
            )
            "Go to bed 15 minutes later tonight, then keep that timing for a few days." -> localise(
                language,
                instruction,
                "Dnes jděte spát o 15 minut později a pár dní tento čas držte.",
                "Ma feküdj le 15 perccel később, majd tartsd ezt az időzítést néhány napig.",
                "Esta noche acuéstate 15 minutos más tarde y mantén ese horario unos días.",
            )
            "Move one easy walk or light activity to the late afternoon." -> localise(
                language,
                instruction,
                "Přesuňte jednu lehkou procházku nebo aktivitu na pozdní odpoledne.",
                "Tegyél át egy könnyű sétát vagy aktivitást késő délutánra.",
                "Mueve un paseo suave o una actividad ligera al final de la tarde.",
            )
            else -> instruction
        }
    }

    /**
     * Every localised sentence in this class passes through here, and each call site has to supply
     * all four texts in this argument order.
     */
    private fun localise(
        language: LocalisationLanguage,
        english: String,
        czech: String,
        hungarian: String,
        spanish: String,
    ): String {
        // The when is an expression with no else branch, so it must cover every
        // LocalisationLanguage constant, and adding a constant breaks compilation here until a
        // text is supplied for it.
        return when (language) {
            LocalisationLanguage.ENGLISH -> english
            LocalisationLanguage.CZECH -> czech
            LocalisationLanguage.HUNGARIAN -> hungarian
            LocalisationLanguage.SPANISH -> spanish
        }
    }
}
