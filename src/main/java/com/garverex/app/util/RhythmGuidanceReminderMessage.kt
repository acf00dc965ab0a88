/*
 * Holds the three text fields of one reminder notification built by RhythmGuidanceReminderCopy.
 */
package com.garverex.app.util

data class RhythmGuidanceReminderMessage(
    val title: String,
    val body: String,
    val preview: String
)
