/*
 * Turns a language, a tone and two already-formatted time texts into a
 * RhythmGuidanceReminderMessage with a title, a body and a preview. build picks one of three
 * private builders by tone, and each builder picks a fixed template by language and fills in the
 * times. Nothing is stored between calls, and the times are never parsed or reformatted, so the
 * caller decides their format.
 */
package com.garverex.app.util

import com.garverex.app.domain.model.BedtimeReminderTone
import com.garverex.app.domain.model.LocalisationLanguage

/**
 * Builds localised bedtime reminder text. Every tone and language must have a branch, because
 * these `when` expressions are exhaustive with no else case.
 */
object BedtimeReminderCopy {
    /**
     * Both time texts are inserted verbatim. The body names the bedtime and the preview names the
     * reminder time, as in RhythmGuidanceReminderCopy.
     */
    fun build(
        language: LocalisationLanguage,
        tone: BedtimeReminderTone,
        reminderTimeText: String,
        bedtimeText: String
    ): RhythmGuidanceReminderMessage = when (tone) {
        // Both time texts are Strings passed by position to each builder, so swapping them would
        // still compile but put the reminder time into the body.
        BedtimeReminderTone.GENTLE -> gentle(language, reminderTimeText, bedtimeText)
        BedtimeReminderTone.REFLECTIVE -> reflective(language, reminderTimeText, bedtimeText)
        BedtimeReminderTone.MINIMAL -> minimal(language, reminderTimeText, bedtimeText)
    }

    /**
     * The gentle tone puts the bedtime into a wind-down sentence and the reminder time into the
     * preview.
     */
    private fun gentle(
        language: LocalisationLanguage,
        reminderTimeText: String,
        bedtimeText: String
    ): RhythmGuidanceReminderMessage = when (language) {
        // For example, bedtime "23:00" and reminder "22:30" give the body "Your rhythm suggests
        // winding down for sleep around 23:00 tonight." and the preview "Gentle wind-down reminder
        // around 22:30.".
        LocalisationLanguage.ENGLISH -> RhythmGuidanceReminderMessage(
            title = "Gentle bedtime reminder",
            body = "Your rhythm suggests winding down for sleep around $bedtimeText tonight.",
            preview = "Gentle wind-down reminder around $reminderTimeText."
        )
        LocalisationLanguage.CZECH -> RhythmGuidanceReminderMessage(
            title = "Jemná připomínka před spaním",
            body = "Podle vašeho rytmu by bylo dobré dnes večer zpomalit a jít spát kolem $bedtimeText.",
            preview = "Jemná připomínka zklidnění kolem $reminderTimeText."
        )
        LocalisationLanguage.SPANISH -> RhythmGuidanceReminderMessage(
            title = "Recordatorio suave para dormir",
            body = "Tu ritmo sugiere ir preparándote para dormir cerca de las $bedtimeText esta noche.",
            preview = "Aviso tranquilo para relajarte sobre las $reminderTimeText."
        )
        LocalisationLanguage.HUNGARIAN -> RhythmGuidanceReminderMessage(
            title = "Gyengéd lefekvési emlékeztető",
            body = "A ritmusod alapján ma este kb. $bedtimeText körül érdemes lecsendesedni az alváshoz.",
            preview = "Finom esti emlékeztető kb. $reminderTimeText."
        )
    }

    /**
     * The reflective tone's body has two sentences, and the bedtime appears only at the end of the
     * second one.
     */
    private fun reflective(
        language: LocalisationLanguage,
        reminderTimeText: String,
        bedtimeText: String
    ): RhythmGuidanceReminderMessage = when (language) {
        LocalisationLanguage.ENGLISH -> RhythmGuidanceReminderMessage(
            title = "Evening reflection",
            body = "Take a quiet moment to look back on today. Your rhythm points to sleep around $bedtimeText.",
            preview = "Reflective evening reminder around $reminderTimeText."
        )
        LocalisationLanguage.CZECH -> RhythmGuidanceReminderMessage(
            title = "Večerní ohlédnutí",
            body = "Dopřejte si chvíli klidu a ohlédněte se za dneškem. Váš rytmus ukazuje na spánek kolem $bedtimeText.",
            preview = "Večerní připomínka k zamyšlení kolem $reminderTimeText."
        )
        LocalisationLanguage.SPANISH -> RhythmGuidanceReminderMessage(
            title = "Reflexión de la noche",
            body = "Tómate un momento tranquilo para repasar el día. Tu ritmo apunta a dormir cerca de las $bedtimeText.",
            preview = "Aviso reflexivo de la noche sobre las $reminderTimeText."
        )
        LocalisationLanguage.HUNGARIAN -> RhythmGuidanceReminderMessage(
            title = "Esti visszatekintés",
            body = "Szánj egy csendes percet a mai napra. A ritmusod kb. $bedtimeText körüli alvásra utal.",
            preview = "Elgondolkodtató esti emlékeztető kb. $reminderTimeText."
        )
    }

    /**
     * The minimal tone's titles carry no time. Its body and preview are a short label followed by
     * the time text.
     */
    private fun minimal(
        language: LocalisationLanguage,
        reminderTimeText: String,
        bedtimeText: String
    ): RhythmGuidanceReminderMessage = when (language) {
        // For example, bedtime "23:00" gives the body "Suggested bedtime: 23:00." and reminder
        // "22:30" gives the preview "Reminder at 22:30.".
        LocalisationLanguage.ENGLISH -> RhythmGuidanceReminderMessage(
            title = "Bedtime",
            body = "Suggested bedtime: $bedtimeText.",
            preview = "Reminder at $reminderTimeText."
        )
        LocalisationLanguage.CZECH -> RhythmGuidanceReminderMessage(
            title = "Čas na spánek",
            body = "Doporučený čas spánku: $bedtimeText.",
            preview = "Připomínka v $reminderTimeText."
        )
        LocalisationLanguage.SPANISH -> RhythmGuidanceReminderMessage(
            title = "Hora de dormir",
            body = "Hora sugerida para dormir: $bedtimeText.",
            preview = "Aviso a las $reminderTimeText."
        )
        // Like the other tones, this branch keeps the bedtime in the body and the reminder time in
        // the preview.
        LocalisationLanguage.HUNGARIAN -> RhythmGuidanceReminderMessage(
            title = "Lefekvés",
            body = "Javasolt lefekvés: $bedtimeText.",
            preview = "Emlékeztető: $reminderTimeText."
        )
    }
}
