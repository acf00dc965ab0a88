/*
 * Produces the title, body and preview text for rhythm guidance reminders in English, Czech,
 * Spanish and Hungarian. build picks focus or rest wording from the guidance type, and that helper
 * then picks the language. Both time strings are inserted exactly as given, so any formatting must
 * happen before the call. targetTimeText appears only in the body, reminderTimeText only in the
 * preview, and the title never carries a time.
 */
package com.garverex.app.util

import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.RhythmGuidanceType

object RhythmGuidanceReminderCopy {
    /**
     * This when and the ones below have no else branch, so adding a RhythmGuidanceType or
     * LocalisationLanguage value fails to compile until its texts are written here.
     */
    fun build(
        language: LocalisationLanguage,
        type: RhythmGuidanceType,
        reminderTimeText: String,
        targetTimeText: String
    ): RhythmGuidanceReminderMessage = when (type) {
        RhythmGuidanceType.FOCUS -> focus(language, reminderTimeText, targetTimeText)
        RhythmGuidanceType.REST -> rest(language, reminderTimeText, targetTimeText)
    }

    /**
     * Focus texts point to an upcoming concentration window and keep the same field layout in
     * every language, so callers can display any of them the same way.
     */
    private fun focus(
        language: LocalisationLanguage,
        reminderTimeText: String,
        targetTimeText: String
    ): RhythmGuidanceReminderMessage = when (language) {
        LocalisationLanguage.ENGLISH -> RhythmGuidanceReminderMessage(
            title = "Gentle focus reminder",
            body = "Your current rhythm suggests a steadier focus window around $targetTimeText today.",
            preview = "Calm focus reminder around $reminderTimeText."
        )
        LocalisationLanguage.CZECH -> RhythmGuidanceReminderMessage(
            title = "Jemná připomínka pro soustředění",
            body = "Podle vašeho rytmu by dnes mohlo být dobré okno pro soustředění kolem $targetTimeText.",
            preview = "Klidná připomínka soustředění kolem $reminderTimeText."
        )
        LocalisationLanguage.SPANISH -> RhythmGuidanceReminderMessage(
            title = "Recordatorio suave de enfoque",
            body = "Tu ritmo actual sugiere una buena ventana para concentrarte cerca de las $targetTimeText.",
            preview = "Aviso tranquilo de enfoque sobre las $reminderTimeText."
        )
        LocalisationLanguage.HUNGARIAN -> RhythmGuidanceReminderMessage(
            title = "Gyengéd fókusz emlékeztető",
            body = "A jelenlegi ritmusod alapján ma kb. $targetTimeText körül jöhet egy jobb fókuszablak.",
            preview = "Finom fókusz emlékeztető kb. $reminderTimeText."
        )
    }

    /**
     * Rest texts mirror the focus ones in structure, with the same three fields and the same
     * placement of the two times, so callers can handle both types alike.
     */
    private fun rest(
        language: LocalisationLanguage,
        reminderTimeText: String,
        targetTimeText: String
    ): RhythmGuidanceReminderMessage = when (language) {
        LocalisationLanguage.ENGLISH -> RhythmGuidanceReminderMessage(
            title = "Gentle rest reminder",
            body = "Your current rhythm suggests a calmer rest window around $targetTimeText today.",
            preview = "Calm rest reminder around $reminderTimeText."
        )
        LocalisationLanguage.CZECH -> RhythmGuidanceReminderMessage(
            title = "Jemná připomínka ke zklidnění",
            body = "Podle vašeho rytmu by dnes mohl být vhodný čas zpomalit kolem $targetTimeText.",
            preview = "Klidná připomínka odpočinku kolem $reminderTimeText."
        )
        LocalisationLanguage.SPANISH -> RhythmGuidanceReminderMessage(
            title = "Recordatorio suave para descansar",
            body = "Tu ritmo actual sugiere que podría venir bien bajar el ritmo cerca de las $targetTimeText.",
            preview = "Aviso tranquilo de descanso sobre las $reminderTimeText."
        )
        LocalisationLanguage.HUNGARIAN -> RhythmGuidanceReminderMessage(
            title = "Gyengéd pihenési emlékeztető",
            body = "A jelenlegi ritmusod alapján ma kb. $targetTimeText körül eshet jól egy csendesebb pihenő.",
            preview = "Finom pihenési emlékeztető kb. $reminderTimeText."
        )
    }
}
