/*
 * Contract for a source that supplies normalised rhythm input and a status, each gated by an
 * enabled flag.
 */
package com.garverex.app.data.sensors

import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.NormalisedRhythmInput

interface ExternalSensorBridgeDataSource {
    fun getNormalisedInput(enabled: Boolean): NormalisedRhythmInput?

    fun getStatus(enabled: Boolean): DataSourceStatus
}
