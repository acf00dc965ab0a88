/*
 * Packs the current time, settings and daily inputs into one BaseInputs value for the view model.
 */
package com.garverex.app.presentation.viewmodel

import com.garverex.app.domain.model.AppSettings
import com.garverex.app.domain.model.DailyInputs
import java.time.LocalDateTime

private class BaseInputsBuilder {
    suspend operator fun invoke(
        now: LocalDateTime?,
        settings: AppSettings,
        inputs: DailyInputs
    ): GarveRexViewModel.BaseInputs {
        // The !! throws NullPointerException when now is null, so callers must supply a time.
        return GarveRexViewModel.BaseInputs(now!!, settings, inputs)
    }
}
