/*
 * Closed set of export actions: four generation requests that carry no data, and three updates
 * that each carry one new value.
 */
package com.garverex.app.presentation.event

import com.garverex.app.domain.model.LocalisationLanguage

sealed interface ExportEvent {
    data object GenerateJson : ExportEvent
    data object GenerateCsv : ExportEvent
    data object GenerateWellbeingSummary : ExportEvent
    data object GenerateClinicianSummary : ExportEvent
    /**
     * The date comes in as a plain string, and nothing here checks its format.
     */
    data class UpdateStartDate(val startDate: String) : ExportEvent
    data class UpdateEndDate(val endDate: String) : ExportEvent
    data class UpdateLanguage(val language: LocalisationLanguage) : ExportEvent
}
