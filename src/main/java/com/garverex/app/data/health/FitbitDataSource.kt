/*
 * Defines Fitbit rhythm input and status, and each call takes the caller's enabled flag.
 */
package com.garverex.app.data.health

import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.NormalisedRhythmInput

interface FitbitDataSource {
    fun getNormalisedInput(enabled: Boolean): NormalisedRhythmInput?
    fun getStatus(enabled: Boolean): DataSourceStatus
}
