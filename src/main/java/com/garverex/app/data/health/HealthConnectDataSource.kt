package com.garverex.app.data.health

import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.HealthConnectSetupState
import com.garverex.app.domain.model.NormalisedRhythmInput
import kotlinx.coroutines.flow.StateFlow

/**
 * Reads health metrics from the local device Health Connect store.
 */
interface HealthConnectDataSource {

    /** Set of permissions GarveRex needs from Health Connect. */
    val requiredPermissions: Set<String>

    /** Current setup state for status displays. */
    fun observeSetupState(): StateFlow<HealthConnectSetupState>

    /** Refreshes the metrics used for rhythm computation. */
    suspend fun refresh(enabled: Boolean)

    /** Disconnects from Health Connect. */
    suspend fun disconnect(): Result<Unit>

    /**
     * Both methods take the enabled flag from the caller rather than holding it themselves.
     */
    fun getStatus(enabled: Boolean): DataSourceStatus
    /**
     * Null means no usable input for rhythm computation.
     */
    fun getNormalisedInput(enabled: Boolean): NormalisedRhythmInput?
}
