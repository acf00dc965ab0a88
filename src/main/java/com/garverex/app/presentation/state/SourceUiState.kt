/*
 * Holds one immutable snapshot of the data-source screen: the status of each source, the setup,
 * sync and sensor sub-states, and the active language, each defaulting to an empty or initial
 * value.
 */
package com.garverex.app.presentation.state

import com.garverex.app.domain.model.CrsPlatformSyncState
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.HealthConnectSetupState
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.MotionSensorState

/**
 * isLoading defaults to true, so an instance built with no arguments reads as still loading; being
 * a data class, updated snapshots come from copy() with only the changed fields.
 */
data class SourceUiState(
    val sources: List<DataSourceStatus> = emptyList(),
    val healthConnectSetupState: HealthConnectSetupState = HealthConnectSetupState(),
    val crsPlatformSyncState: CrsPlatformSyncState = CrsPlatformSyncState(),
    val motionSensorState: MotionSensorState = MotionSensorState(),
    val activeLanguage: LocalisationLanguage = LocalisationLanguage.ENGLISH,
    val isLoading: Boolean = true,
)
