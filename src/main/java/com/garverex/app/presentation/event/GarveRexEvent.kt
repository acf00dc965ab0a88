/*
 * Closed set of screen actions: refresh, save, and updates to one slider, the wake time, the
 * bedtime or the note.
 */
package com.garverex.app.presentation.event

import java.time.LocalTime

sealed interface GarveRexEvent {
    data object Refresh : GarveRexEvent
    data object SaveInputs : GarveRexEvent
    data class UpdateSlider(val field: InputField, val value: Int) : GarveRexEvent
    /**
     * The time is nullable, so an update may carry no value.
     */
    data class UpdateWakeTime(val wakeTime: LocalTime?) : GarveRexEvent
    data class UpdateBedtime(val bedtime: LocalTime?) : GarveRexEvent
    data class UpdateNote(val note: String) : GarveRexEvent
}
