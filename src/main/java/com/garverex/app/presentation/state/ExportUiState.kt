/*
 * Holds one immutable snapshot of the export screen: an ISO date range, the chosen language, the
 * generated CSV and JSON payloads, two summaries, a status message and a loading flag.
 */
package com.garverex.app.presentation.state

import com.garverex.app.domain.model.ClinicianSupportSummary
import com.garverex.app.domain.model.ExportPayload
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.WellbeingSummary
import com.garverex.app.util.DateUtils
import java.time.LocalDate

/**
 * The date defaults are computed each time they are used: the end date is today and the start date
 * is six days earlier. For example, on a Friday the range starts the previous Saturday, seven days
 * if both ends count.
 */
data class ExportUiState(
    val startDate: String = DateUtils.formatIso(LocalDate.now().minusDays(6)),
    val endDate: String = DateUtils.formatIso(LocalDate.now()),
    val selectedLanguage: LocalisationLanguage = LocalisationLanguage.ENGLISH,
    val csvPayload: ExportPayload? = null,
    val jsonPayload: ExportPayload? = null,
    val wellbeingSummary: WellbeingSummary? = null,
    val clinicianSupportSummary: ClinicianSupportSummary? = null,
    val statusMessage: String? = null,
    val isLoading: Boolean = false
)
