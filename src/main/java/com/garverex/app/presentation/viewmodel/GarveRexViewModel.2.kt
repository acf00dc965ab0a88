package com.garverex.app.presentation.viewmodel

import com.garverex.app.domain.model.CurrentActivityGuidanceType
import com.garverex.app.domain.model.CurrentActivityTask
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.MentalExerciseGuidance
import com.garverex.app.domain.model.MentalExercisePractice
import com.garverex.app.domain.model.MentalExerciseReadinessStatus
import com.garverex.app.domain.model.MentalExerciseReadinessWindow
import com.garverex.app.domain.model.MentalExerciseWindowType
import com.garverex.app.domain.model.MindStateEstimate
import com.garverex.app.domain.model.MindStateLabel
import com.garverex.app.domain.model.NormalisedRhythmInput
import com.garverex.app.util.TimeUtils
import java.time.LocalTime

/**
 * Short task labels for each activity task. Each inner when covers every language, so adding a
 * language or a task makes these functions fail to compile until the new entry is given a label.
 */
private fun currentActivityTaskLabel(
    language: LocalisationLanguage,
    task: CurrentActivityTask
): String {
    return when (task) {
        CurrentActivityTask.DEEP_WORK -> when (language) {
            LocalisationLanguage.CZECH -> "Hlubsi prace"
            LocalisationLanguage.HUNGARIAN -> "Mely munka"
            LocalisationLanguage.SPANISH -> "Trabajo profundo"
            LocalisationLanguage.ENGLISH -> "Deep work"
        }
        CurrentActivityTask.PLANNING -> when (language) {
            LocalisationLanguage.CZECH -> "Planovani"
            LocalisationLanguage.HUNGARIAN -> "Tervezes"
            LocalisationLanguage.SPANISH -> "Planificacion"
            LocalisationLanguage.ENGLISH -> "Planning"
        }
        CurrentActivityTask.CREATIVE_WORK -> when (language) {
            LocalisationLanguage.CZECH -> "Kreativni prace"
            LocalisationLanguage.HUNGARIAN -> "Kreativ munka"
            LocalisationLanguage.SPANISH -> "Trabajo creativo"
            LocalisationLanguage.ENGLISH -> "Creative work"
        }
        CurrentActivityTask.ADMIN -> when (language) {
            LocalisationLanguage.CZECH -> "Lehci administrativa"
            LocalisationLanguage.HUNGARIAN -> "Konnyebb admin"
            LocalisationLanguage.SPANISH -> "Administracion ligera"
            LocalisationLanguage.ENGLISH -> "Light admin"
        }
        CurrentActivityTask.WALK -> when (language) {
            LocalisationLanguage.CZECH -> "Prochazka"
            LocalisationLanguage.HUNGARIAN -> "Seta"
            LocalisationLanguage.SPANISH -> "Paseo"
            LocalisationLanguage.ENGLISH -> "Walk"
        }
        CurrentActivityTask.ERRANDS -> when (language) {
            LocalisationLanguage.CZECH -> "Pochuzky"
            LocalisationLanguage.HUNGARIAN -> "Ugyintezes"
            LocalisationLanguage.SPANISH -> "Recados"
            LocalisationLanguage.ENGLISH -> "Errands"
        }
        CurrentActivityTask.RESET_BREAK -> when (language) {
            LocalisationLanguage.CZECH -> "Kratky reset"
            LocalisationLanguage.HUNGARIAN -> "Rovid reset"
            LocalisationLanguage.SPANISH -> "Reinicio breve"
            LocalisationLanguage.ENGLISH -> "Short reset"
        }
        CurrentActivityTask.MEAL_BREAK -> when (language) {
            LocalisationLanguage.CZECH -> "Jidlo a voda"
            LocalisationLanguage.HUNGARIAN -> "Etel es viz"
            LocalisationLanguage.SPANISH -> "Comida y agua"
            LocalisationLanguage.ENGLISH -> "Food and water"
        }
        CurrentActivityTask.WIND_DOWN -> when (language) {
            LocalisationLanguage.CZECH -> "Zklidneni"
            LocalisationLanguage.HUNGARIAN -> "Lecsendesedes"
            LocalisationLanguage.SPANISH -> "Bajar revoluciones"
            LocalisationLanguage.ENGLISH -> "Wind-down"
        }
        CurrentActivityTask.QUIET_HOME -> when (language) {
            LocalisationLanguage.CZECH -> "Klidne domaci ukoly"
            LocalisationLanguage.HUNGARIAN -> "Nyugodt otthoni dolgok"
            LocalisationLanguage.SPANISH -> "Tareas tranquilas en casa"
            LocalisationLanguage.ENGLISH -> "Quiet home tasks"
        }
        CurrentActivityTask.SLEEP_PREP -> when (language) {
            LocalisationLanguage.CZECH -> "Priprava na spanek"
            LocalisationLanguage.HUNGARIAN -> "Alvasra keszules"
            LocalisationLanguage.SPANISH -> "Prepararte para dormir"
            LocalisationLanguage.ENGLISH -> "Sleep prep"
        }
    }
}

/**
 * Headline for the current-activity guidance card. It pairs with the body text in
 * currentActivityGuidanceBody for the same type.
 */
private fun currentActivityGuidanceTitle(
    language: LocalisationLanguage,
    type: CurrentActivityGuidanceType
): String {
    return when (type) {
        CurrentActivityGuidanceType.FOCUS -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodná chvíle na soustředění"
            LocalisationLanguage.HUNGARIAN -> "Jó időszak az összpontosításra"
            LocalisationLanguage.SPANISH -> "Buen momento para concentrarte"
            LocalisationLanguage.ENGLISH -> "Good time to focus"
        }
        CurrentActivityGuidanceType.LIGHT_ACTIVITY -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodná chvíle na lehčí aktivitu"
            LocalisationLanguage.HUNGARIAN -> "Jó időszak könnyebb tevékenységre"
            LocalisationLanguage.SPANISH -> "Buen momento para actividad ligera"
            LocalisationLanguage.ENGLISH -> "Good time for lighter activity"
        }
        CurrentActivityGuidanceType.RESET -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodná chvíle na krátké zklidnění"
            LocalisationLanguage.HUNGARIAN -> "Jó idő egy rövid újrahangoláshoz"
            LocalisationLanguage.SPANISH -> "Buen momento para un reinicio breve"
            LocalisationLanguage.ENGLISH -> "Good time for a short reset"
        }
        CurrentActivityGuidanceType.REST -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodná chvíle zpomalit"
            LocalisationLanguage.HUNGARIAN -> "Jó idő a lassításra"
            LocalisationLanguage.SPANISH -> "Buen momento para bajar el ritmo"
            LocalisationLanguage.ENGLISH -> "Good time to slow down"
        }
    }
}

/**
 * Headline for the mental-exercise card. It pairs with the body built in
 * mentalExerciseGuidanceBody.
 */
private fun mentalExerciseGuidanceTitle(
    language: LocalisationLanguage,
    type: MentalExerciseWindowType
): String {
    return when (type) {
        MentalExerciseWindowType.RECEPTIVE -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodný čas pro hypnózu nebo meditaci"
            LocalisationLanguage.HUNGARIAN -> "Jo ido hipnozisra vagy meditaciora"
            LocalisationLanguage.SPANISH -> "Buen momento para hipnosis o meditacion"
            LocalisationLanguage.ENGLISH -> "Good window for hypnosis or meditation"
        }
        MentalExerciseWindowType.GENTLE_RESET -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodný čas pro krátké zklidnění"
            LocalisationLanguage.HUNGARIAN -> "Jo ido rovid megnyugtatasra"
            LocalisationLanguage.SPANISH -> "Buen momento para una calma breve"
            LocalisationLanguage.ENGLISH -> "Good window for a brief reset"
        }
        MentalExerciseWindowType.WIND_DOWN -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodný čas pro večerní zklidnění"
            LocalisationLanguage.HUNGARIAN -> "Jo ido esti lecsendesedesre"
            LocalisationLanguage.SPANISH -> "Buen momento para bajar el ritmo"
            LocalisationLanguage.ENGLISH -> "Good window to wind down"
        }
        MentalExerciseWindowType.SLEEP_PREP -> when (language) {
            LocalisationLanguage.CZECH -> "Vhodný čas pro spánkové cvičení"
            LocalisationLanguage.HUNGARIAN -> "Jo ido alvashoz kapcsolodo gyakorlatra"
            LocalisationLanguage.SPANISH -> "Buen momento para preparar el sueno"
            LocalisationLanguage.ENGLISH -> "Good window for sleep preparation"
        }
    }
}

/**
 * Builds the mental-exercise body text for a window type. An optional recovery note and an
 * optional caution sentence are appended after it.
 */
private fun mentalExerciseGuidanceBody(
    language: LocalisationLanguage,
    type: MentalExerciseWindowType,
    mindState: MindStateEstimate,
    recoverySensitive: Boolean
): String {
    // The base sentence depends only on the window type and the language. The mind state affects
    // only whether the caution is shown.
    val base = when (type) {
        MentalExerciseWindowType.RECEPTIVE -> when (language) {
            LocalisationLanguage.CZECH -> "GarveRex vidí klidnější, přítomnější okno. To může sedět hypnóze, meditaci nebo vedené představivosti."
            LocalisationLanguage.HUNGARIAN -> "A GarveRex nyugodtabb, jelenletebb idoszakot lat. Ez illhet hipnozishoz, meditaciohoz vagy vezetett kepzelethez."
            LocalisationLanguage.SPANISH -> "GarveRex ve una ventana mas tranquila y presente. Puede encajar con hipnosis, meditacion o imaginacion guiada."
            LocalisationLanguage.ENGLISH -> "GarveRex sees a calmer, more present window. It may suit hypnosis, meditation, or guided imagery."
        }
        MentalExerciseWindowType.GENTLE_RESET -> when (language) {
            LocalisationLanguage.CZECH -> "Teď se hodí krátká a jednoduchá praxe. Spíš jemné zklidnění než hluboká dlouhá seance."
            LocalisationLanguage.HUNGARIAN -> "Most rovid es egyszeru gyakorlat illik. Inkabb gyenged megnyugtatas, mint hosszu mely ules."
            LocalisationLanguage.SPANISH -> "Ahora encaja una practica corta y sencilla. Mejor calma suave que una sesion larga y profunda."
            LocalisationLanguage.ENGLISH -> "A short, simple practice fits best now. Think gentle settling rather than a long deep session."
        }
        MentalExerciseWindowType.WIND_DOWN -> when (language) {
            LocalisationLanguage.CZECH -> "Toto rytmické okno podporuje méně stimulace. Jemná hypnóza, body scan nebo meditace může dobře sedět."
            LocalisationLanguage.HUNGARIAN -> "Ez a ritmusablak kevesebb ingert tamogat. Gyenged hipnozis, body scan vagy meditacio illhet hozza."
            LocalisationLanguage.SPANISH -> "Esta ventana ritmica favorece menos estimulacion. Hipnosis suave, body scan o meditacion pueden encajar."
            LocalisationLanguage.ENGLISH -> "This rhythm window supports less stimulation. Gentle hypnosis, a body scan, or meditation may fit well."
        }
        MentalExerciseWindowType.SLEEP_PREP -> when (language) {
            LocalisationLanguage.CZECH -> "Pokud chcete cvičit, držte to klidné a nenáročné. Cílem je připravit tělo na odpočinek."
            LocalisationLanguage.HUNGARIAN -> "Ha gyakorolsz, maradjon nyugodt es konnyu. A cel a test pihenesre hangolasa."
            LocalisationLanguage.SPANISH -> "Si practicas ahora, mantenlo calmado y facil. La idea es preparar el cuerpo para descansar."
            LocalisationLanguage.ENGLISH -> "If you practice now, keep it calm and easy. The aim is to prepare the body for rest."
        }
    }
    val caution = when (language) {
        LocalisationLanguage.CZECH -> "Nejde o EEG, ale o odhad z těla, rytmu a chování."
        LocalisationLanguage.HUNGARIAN -> "Ez nem EEG, hanem test-, ritmus- es viselkedesi jelekbol keszult becsles."
        LocalisationLanguage.SPANISH -> "No es EEG; es una estimacion desde cuerpo, ritmo y conducta."
        LocalisationLanguage.ENGLISH -> "This is not EEG; it is an estimate from body, rhythm, and behaviour markers."
    }.takeIf { mindState.confidence >= 45 }.orEmpty()
    // The recovery note is driven by the caller's flag, not by the mind state.
    val recovery = if (recoverySensitive) {
        when (language) {
            LocalisationLanguage.CZECH -> "Protože signál vypadá zotavovací, GarveRex drží praxi krátkou a jemnou."
            LocalisationLanguage.HUNGARIAN -> "Mivel a jelek inkabb regeneraciosak, a GarveRex rovid es gyenged gyakorlatot javasol."
            LocalisationLanguage.SPANISH -> "Como las senales parecen de recuperacion, GarveRex mantiene la practica breve y suave."
            LocalisationLanguage.ENGLISH -> "Because recovery signals look softer, GarveRex keeps the practice brief and gentle."
        }
    } else {
        ""
    }
    // Order is base text, then the recovery note, then the EEG caution. Blank parts are removed
    // before joining, so no double spaces appear when the recovery or caution text is absent.
    return listOf(base, recovery, caution).filter { it.isNotBlank() }.joinToString(" ")
}

/**
 * Builds the one-line readiness heading from the readiness window's status.
 */
private fun practiceReadinessSummary(
    language: LocalisationLanguage,
    guidance: MentalExerciseGuidance
): String {
    val status = readinessStatusLabel(language, guidance.readinessWindow.status)
    return when (language) {
        LocalisationLanguage.CZECH -> "Připravenost praxe: $status"
        LocalisationLanguage.HUNGARIAN -> "Gyakorlat-keszultseg: $status"
        LocalisationLanguage.SPANISH -> "Preparacion de practica: $status"
        LocalisationLanguage.ENGLISH -> "Practice readiness: $status"
    }
}

/**
 * Collects the signal rows shown under mental-exercise guidance, formatted in the chosen language
 * and clock style.
 */
private fun mentalExerciseSignalRows(
    language: LocalisationLanguage,
    guidance: MentalExerciseGuidance,
    normalisedInput: NormalisedRhythmInput,
    use24HourTime: Boolean
): List<String> {
    val mindState = guidance.mindStateEstimate
    val readiness = guidance.readinessWindow
    // Row order is what the user sees: confidence, length, timing, light, the optional recovery
    // row, mind state, then the four likelihoods. Only the recovery row is conditional.
    return buildList {
        add(stateConfidenceRow(language, mindState.confidence))
        add(sessionLengthRow(language, readiness.sessionLengthMinMinutes, readiness.sessionLengthMaxMinutes))
        add(windowTimingRow(language, guidance, use24HourTime))
        add(lightExposureConfidenceRow(language, normalisedInput))
        // This row is added only when the readiness window is recovery-sensitive, so the list has
        // one more entry in that case.
        if (readiness.recoverySensitive) add(recoverySensitivityRow(language))
        add(
            when (language) {
                LocalisationLanguage.CZECH -> "Stav mysli: ${mindStateLabel(language, mindState.label)}"
                LocalisationLanguage.HUNGARIAN -> "Elmeallapot: ${mindStateLabel(language, mindState.label)}"
                LocalisationLanguage.SPANISH -> "Estado mental: ${mindStateLabel(language, mindState.label)}"
                LocalisationLanguage.ENGLISH -> "Mind state: ${mindStateLabel(language, mindState.label)}"
            }
        )
        addAll(mindStateLikelihoodRows(language, mindState))
    }
}

private fun mindStateLikelihoodRows(
    language: LocalisationLanguage,
    mindState: MindStateEstimate
): List<String> {
    // The four rows always appear in this fixed order. The likelihoods are printed as given with a
    // percent sign, with no check that they sum to 100.
    return listOf(
        "${mindStateLikelihoodLabel(language, "relaxation")}: ${mindState.relaxationLikelihood}%",
        "${mindStateLikelihoodLabel(language, "arousal")}: ${mindState.arousalLikelihood}%",
        "${mindStateLikelihoodLabel(language, "transition")}: ${mindState.transitionLikelihood}%",
        "${mindStateLikelihoodLabel(language, "sleep")}: ${mindState.sleepLikelihood}%"
    )
}

/**
 * Status phrases are lower-case because they are inserted after a colon in the readiness summary.
 */
private fun readinessStatusLabel(
    language: LocalisationLanguage,
    status: MentalExerciseReadinessStatus
): String {
    return when (status) {
        MentalExerciseReadinessStatus.READY_NOW -> when (language) {
            LocalisationLanguage.CZECH -> "vhodné teď"
            LocalisationLanguage.HUNGARIAN -> "most jo"
            LocalisationLanguage.SPANISH -> "lista ahora"
            LocalisationLanguage.ENGLISH -> "ready now"
        }
        MentalExerciseReadinessStatus.BRIEF_NOW -> when (language) {
            LocalisationLanguage.CZECH -> "krátce teď"
            LocalisationLanguage.HUNGARIAN -> "roviden most"
            LocalisationLanguage.SPANISH -> "breve ahora"
            LocalisationLanguage.ENGLISH -> "brief now"
        }
        MentalExerciseReadinessStatus.NEXT_BETTER -> when (language) {
            LocalisationLanguage.CZECH -> "další okno bude lepší"
            LocalisationLanguage.HUNGARIAN -> "a kovetkezo ablak jobb"
            LocalisationLanguage.SPANISH -> "la proxima ventana es mejor"
            LocalisationLanguage.ENGLISH -> "next window is better"
        }
        MentalExerciseReadinessStatus.SLEEP_PREP_NOW -> when (language) {
            LocalisationLanguage.CZECH -> "příprava na spánek teď"
            LocalisationLanguage.HUNGARIAN -> "alvasra hangolas most"
            LocalisationLanguage.SPANISH -> "preparar sueno ahora"
            LocalisationLanguage.ENGLISH -> "sleep prep now"
        }
        MentalExerciseReadinessStatus.RECOVERY_GENTLE -> when (language) {
            LocalisationLanguage.CZECH -> "jemně kvůli zotavení"
            LocalisationLanguage.HUNGARIAN -> "gyengeden, regeneracio miatt"
            LocalisationLanguage.SPANISH -> "suave por recuperacion"
            LocalisationLanguage.ENGLISH -> "gentle for recovery"
        }
    }
}

/**
 * Shows the tier word followed by the raw confidence number, for example "medium (60%)".
 */
private fun stateConfidenceRow(
    language: LocalisationLanguage,
    confidence: Int
): String {
    val tier = confidenceTierLabel(language, confidence)
    return when (language) {
        LocalisationLanguage.CZECH -> "Jistota stavu: $tier ($confidence%)"
        LocalisationLanguage.HUNGARIAN -> "Allapotbizonyossag: $tier ($confidence%)"
        LocalisationLanguage.SPANISH -> "Confianza del estado: $tier ($confidence%)"
        LocalisationLanguage.ENGLISH -> "State confidence: $tier ($confidence%)"
    }
}

private fun confidenceTierLabel(
    language: LocalisationLanguage,
    confidence: Int
): String {
    // State confidence tiers: 72 and above is high, 50 to 71 is medium, and anything lower,
    // including zero or negative values, is low. The checks rely on top-down order, so the 72
    // branch must stay before the 50 branch.
    return when {
        confidence >= 72 -> when (language) {
            LocalisationLanguage.CZECH -> "vysoká"
            LocalisationLanguage.HUNGARIAN -> "magas"
            LocalisationLanguage.SPANISH -> "alta"
            LocalisationLanguage.ENGLISH -> "high"
        }
        confidence >= 50 -> when (language) {
            LocalisationLanguage.CZECH -> "střední"
            LocalisationLanguage.HUNGARIAN -> "kozepes"
            LocalisationLanguage.SPANISH -> "media"
            LocalisationLanguage.ENGLISH -> "medium"
        }
        else -> when (language) {
            LocalisationLanguage.CZECH -> "nízká"
            LocalisationLanguage.HUNGARIAN -> "alacsony"
            LocalisationLanguage.SPANISH -> "baja"
            LocalisationLanguage.ENGLISH -> "low"
        }
    }
}

/**
 * The range is printed as given; min and max are not checked or swapped.
 */
private fun sessionLengthRow(
    language: LocalisationLanguage,
    minMinutes: Int,
    maxMinutes: Int
): String = when (language) {
    LocalisationLanguage.CZECH -> "Délka: $minMinutes-$maxMinutes min"
    LocalisationLanguage.HUNGARIAN -> "Hossz: $minMinutes-$maxMinutes perc"
    LocalisationLanguage.SPANISH -> "Duracion: $minMinutes-$maxMinutes min"
    LocalisationLanguage.ENGLISH -> "Length: $minMinutes-$maxMinutes min"
}

/**
 * Formats the timing row for the readiness window, preferring the next better window when one is
 * known.
 */
private fun windowTimingRow(
    language: LocalisationLanguage,
    guidance: MentalExerciseGuidance,
    use24HourTime: Boolean
): String {
    val readiness = guidance.readinessWindow
    // Both ends use the same 12- or 24-hour setting, joined by a hyphen with no spaces.
    fun formattedWindow(start: LocalTime, end: LocalTime): String {
        return "${TimeUtils.formatTime(start, use24HourTime)}-${TimeUtils.formatTime(end, use24HourTime)}"
    }
    val currentWindow = formattedWindow(readiness.currentStart, readiness.currentEnd)
    val betterWindow = readiness.nextBetterStart?.let { start ->
        val end = readiness.nextBetterEnd ?: start.plusMinutes(75)
        formattedWindow(start, end)
    }
    // Only one timing row is produced. A known better window replaces the current window in the
    // text, and the current window is shown only when no better start exists.
    return if (betterWindow != null) {
        when (language) {
            LocalisationLanguage.CZECH -> "Další lepší: $betterWindow"
            LocalisationLanguage.HUNGARIAN -> "Kovetkezo jobb: $betterWindow"
            LocalisationLanguage.SPANISH -> "Proxima mejor: $betterWindow"
            LocalisationLanguage.ENGLISH -> "Next better: $betterWindow"
        }
    } else {
        when (language) {
            LocalisationLanguage.CZECH -> "Okno teď: $currentWindow"
            LocalisationLanguage.HUNGARIAN -> "Mostani ablak: $currentWindow"
            LocalisationLanguage.SPANISH -> "Ventana actual: $currentWindow"
            LocalisationLanguage.ENGLISH -> "Window now: $currentWindow"
        }
    }
}

/**
 * Formats the light row from the light exposure score and its confidence score.
 */
private fun lightExposureConfidenceRow(
    language: LocalisationLanguage,
    normalisedInput: NormalisedRhythmInput
): String {
    // The score is truncated by toInt rather than rounded, so 69.9 becomes 69 and falls into the
    // partial tier rather than strong.
    val confidence = normalisedInput.lightExposureConfidenceScore?.toInt()
    val confidenceLabel = when {
        // A missing light score wins over any confidence value, so the label reads "missing" even
        // if a confidence score is present. The percentage suffix is still appended whenever the
        // confidence is not null.
        normalisedInput.lightExposureScore == null -> when (language) {
            LocalisationLanguage.CZECH -> "chybí"
            LocalisationLanguage.HUNGARIAN -> "hianyzik"
            LocalisationLanguage.SPANISH -> "faltante"
            LocalisationLanguage.ENGLISH -> "missing"
        }
        // A light score with no confidence score is labelled inferred and gets no percentage
        // suffix.
        confidence == null -> when (language) {
            LocalisationLanguage.CZECH -> "odvozená"
            LocalisationLanguage.HUNGARIAN -> "becsult"
            LocalisationLanguage.SPANISH -> "inferida"
            LocalisationLanguage.ENGLISH -> "inferred"
        }
        // Light tiers: 70 and above is strong, 45 to 69 is partial, below 45 is uncertain. These
        // thresholds differ from the state confidence tiers used elsewhere in this file.
        confidence >= 70 -> when (language) {
            LocalisationLanguage.CZECH -> "silná"
            LocalisationLanguage.HUNGARIAN -> "eros"
            LocalisationLanguage.SPANISH -> "fuerte"
            LocalisationLanguage.ENGLISH -> "strong"
        }
        confidence >= 45 -> when (language) {
            LocalisationLanguage.CZECH -> "částečná"
            LocalisationLanguage.HUNGARIAN -> "reszleges"
            LocalisationLanguage.SPANISH -> "parcial"
            LocalisationLanguage.ENGLISH -> "partial"
        }
        else -> when (language) {
            LocalisationLanguage.CZECH -> "nejistá"
            LocalisationLanguage.HUNGARIAN -> "bizonytalan"
            LocalisationLanguage.SPANISH -> "incierta"
            LocalisationLanguage.ENGLISH -> "uncertain"
        }
    }
    val confidenceSuffix = confidence?.let { " ($it%)" }.orEmpty()
    return when (language) {
        LocalisationLanguage.CZECH -> "Světlo: $confidenceLabel$confidenceSuffix"
        LocalisationLanguage.HUNGARIAN -> "Feny: $confidenceLabel$confidenceSuffix"
        LocalisationLanguage.SPANISH -> "Luz: $confidenceLabel$confidenceSuffix"
        LocalisationLanguage.ENGLISH -> "Light: $confidenceLabel$confidenceSuffix"
    }
}

private fun recoverySensitivityRow(language: LocalisationLanguage): String = when (language) {
    LocalisationLanguage.CZECH -> "Zotavení: jemný režim"
    LocalisationLanguage.HUNGARIAN -> "Regeneracio: gyenged mod"
    LocalisationLanguage.SPANISH -> "Recuperacion: modo suave"
    LocalisationLanguage.ENGLISH -> "Recovery: gentle mode"
}

/**
 * Maps each mind state label to its display name. Translating to the language happens together
 * with the label lookup.
 */
private fun mindStateLabel(
    language: LocalisationLanguage,
    label: MindStateLabel
): String {
    return when (label) {
        MindStateLabel.SETTLED -> when (language) {
            LocalisationLanguage.CZECH -> "Uklidněný"
            LocalisationLanguage.HUNGARIAN -> "Megnyugodott"
            LocalisationLanguage.SPANISH -> "Sereno"
            LocalisationLanguage.ENGLISH -> "Settled"
        }
        MindStateLabel.ACTIVATED -> when (language) {
            LocalisationLanguage.CZECH -> "Aktivovaný"
            LocalisationLanguage.HUNGARIAN -> "Aktivalt"
            LocalisationLanguage.SPANISH -> "Activado"
            LocalisationLanguage.ENGLISH -> "Activated"
        }
        MindStateLabel.TRANSITION -> when (language) {
            LocalisationLanguage.CZECH -> "Přechodový"
            LocalisationLanguage.HUNGARIAN -> "Atmeneti"
            LocalisationLanguage.SPANISH -> "Transicion"
            LocalisationLanguage.ENGLISH -> "Transition"
        }
        MindStateLabel.SLEEP_READY -> when (language) {
            LocalisationLanguage.CZECH -> "Připravený na spánek"
            LocalisationLanguage.HUNGARIAN -> "Alvasra kesz"
            LocalisationLanguage.SPANISH -> "Listo para dormir"
            LocalisationLanguage.ENGLISH -> "Sleep-ready"
        }
        MindStateLabel.MIXED -> when (language) {
            LocalisationLanguage.CZECH -> "Smíšený"
            LocalisationLanguage.HUNGARIAN -> "Vegyes"
            LocalisationLanguage.SPANISH -> "Mixto"
            LocalisationLanguage.ENGLISH -> "Mixed"
        }
    }
}

private fun mindStateLikelihoodLabel(
    language: LocalisationLanguage,
    key: String
): String {
    // Keys are matched as plain strings. Any key other than relaxation, arousal or transition
    // falls to the sleep label, so a misspelt key silently shows as sleep instead of failing.
    return when (key) {
        "relaxation" -> when (language) {
            LocalisationLanguage.CZECH -> "Relaxace"
            LocalisationLanguage.HUNGARIAN -> "Relaxacio"
            LocalisationLanguage.SPANISH -> "Relajacion"
            LocalisationLanguage.ENGLISH -> "Relaxation"
        }
        "arousal" -> when (language) {
            LocalisationLanguage.CZECH -> "Aktivace"
            LocalisationLanguage.HUNGARIAN -> "Aktivacio"
            LocalisationLanguage.SPANISH -> "Activacion"
            LocalisationLanguage.ENGLISH -> "Arousal"
        }
        "transition" -> when (language) {
            LocalisationLanguage.CZECH -> "Přechod"
            LocalisationLanguage.HUNGARIAN -> "Atmenet"
            LocalisationLanguage.SPANISH -> "Transicion"
            LocalisationLanguage.ENGLISH -> "Transition"
        }
        else -> when (language) {
            LocalisationLanguage.CZECH -> "Spánek"
            LocalisationLanguage.HUNGARIAN -> "Alvas"
            LocalisationLanguage.SPANISH -> "Sueno"
            LocalisationLanguage.ENGLISH -> "Sleep"
        }
    }
}

private fun mentalExercisePracticeLabel(
    language: LocalisationLanguage,
    practice: MentalExercisePractice
): String {
    return when (practice) {
        MentalExercisePractice.HYPNOSIS -> when (language) {
            LocalisationLanguage.CZECH -> "Hypnóza"
            LocalisationLanguage.HUNGARIAN -> "Hipnozis"
            LocalisationLanguage.SPANISH -> "Hipnosis"
            LocalisationLanguage.ENGLISH -> "Hypnosis"
        }
        MentalExercisePractice.MEDITATION -> when (language) {
            LocalisationLanguage.CZECH -> "Meditace"
            LocalisationLanguage.HUNGARIAN -> "Meditacio"
            LocalisationLanguage.SPANISH -> "Meditacion"
            LocalisationLanguage.ENGLISH -> "Meditation"
        }
        MentalExercisePractice.BREATHWORK -> when (language) {
            LocalisationLanguage.CZECH -> "Dechové cvičení"
            LocalisationLanguage.HUNGARIAN -> "Legzesgyakorlat"
            LocalisationLanguage.SPANISH -> "Respiracion"
            LocalisationLanguage.ENGLISH -> "Breathwork"
        }
        MentalExercisePractice.BODY_SCAN -> when (language) {
            // Czech, Hungarian and English share the same label here; only Spanish gets its own
            // translation.
            LocalisationLanguage.CZECH,
            LocalisationLanguage.HUNGARIAN,
            LocalisationLanguage.ENGLISH -> "Body scan"
            LocalisationLanguage.SPANISH -> "Escaneo corporal"
        }
        MentalExercisePractice.GUIDED_IMAGERY -> when (language) {
            LocalisationLanguage.CZECH -> "Vedená představivost"
            LocalisationLanguage.HUNGARIAN -> "Vezetett kepzelet"
            LocalisationLanguage.SPANISH -> "Imaginacion guiada"
            LocalisationLanguage.ENGLISH -> "Guided imagery"
        }
        MentalExercisePractice.MENTAL_REHEARSAL -> when (language) {
            LocalisationLanguage.CZECH -> "Mentální nácvik"
            LocalisationLanguage.HUNGARIAN -> "Mentalis gyakorlas"
            LocalisationLanguage.SPANISH -> "Ensayo mental"
            LocalisationLanguage.ENGLISH -> "Mental rehearsal"
        }
    }
}

private fun currentActivityGuidanceBody(
    language: LocalisationLanguage,
    type: CurrentActivityGuidanceType
): String {
    return when (type) {
        CurrentActivityGuidanceType.FOCUS -> when (language) {
            LocalisationLanguage.CZECH -> "BioTime naznačuje, že teď může lépe sedět náročnější mentální práce nebo klidnější hlubší soustředění."
            LocalisationLanguage.HUNGARIAN -> "A BioTime alapján most jobban illeszkedhet a mélyebb összpontosítás vagy a szellemileg igényesebb munka."
            LocalisationLanguage.SPANISH -> "BioTime sugiere que este momento puede encajar mejor con trabajo mental exigente o concentración profunda."
            LocalisationLanguage.ENGLISH -> "BioTime suggests this window may fit mentally demanding work or deeper concentration better."
        }
        CurrentActivityGuidanceType.LIGHT_ACTIVITY -> when (language) {
            LocalisationLanguage.CZECH -> "Praktičtější úkoly, chůze, lehký pohyb nebo běžné vyřizování mohou působit přirozeněji než tlačit na výkon."
            LocalisationLanguage.HUNGARIAN -> "A gyakorlatiasabb feladatok, séta vagy könnyebb mozgás természetesebben illeszkedhet most."
            LocalisationLanguage.SPANISH -> "Las tareas prácticas, caminar o una actividad ligera pueden encajar mejor ahora que exigir demasiado rendimiento."
            LocalisationLanguage.ENGLISH -> "Practical tasks, walking, or lighter activity may fit more naturally right now than pushing for peak output."
        }
        CurrentActivityGuidanceType.RESET -> when (language) {
            LocalisationLanguage.CZECH -> "Krátká pauza, voda, denní světlo, protažení nebo pár klidných minut může být teď přínosnější než pokračovat bez přestávky."
            LocalisationLanguage.HUNGARIAN -> "Most egy rövid szünet, víz, nappali fény vagy egy kis nyújtás hasznosabb lehet, mint tovább erőltetni."
            LocalisationLanguage.SPANISH -> "Ahora puede ser más útil una pausa breve, agua, luz natural o estirarte un poco que seguir forzando el ritmo."
            LocalisationLanguage.ENGLISH -> "A brief pause, water, daylight, or a little stretching may help more right now than pushing through."
        }
        CurrentActivityGuidanceType.REST -> when (language) {
            LocalisationLanguage.CZECH -> "Klidnější tempo, méně stimulace nebo postupné ztišení může být v tomto rytmovém okně podpůrnější než další nápor aktivit."
            // These strings use unicode escapes instead of literal accented characters, but they
            // produce the same text as the other entries.
            LocalisationLanguage.HUNGARIAN -> "A nyugodtabb temp\u00f3, kevesebb inger vagy fokozatos lecsendesed\u00e9s t\u00e1mogat\u00f3bb lehet ebben az id\u0151szakban."
            LocalisationLanguage.SPANISH -> "Un ritmo más calmado, menos estímulos o empezar a bajar revoluciones puede resultarte más favorable en esta ventana."
            LocalisationLanguage.ENGLISH -> "A calmer pace, less stimulation, or beginning to wind down may be more supportive in this rhythm window."
        }
    }
}
