/*
 * Defines an observable motion state plus score, metrics and status queries, each taking an
 * enabled flag.
 */
package com.garverex.app.data.sensors

import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.MotionSensorState
import kotlinx.coroutines.flow.StateFlow

interface MotionSensorDataSource {
    fun observeState(): StateFlow<MotionSensorState>
    fun getActivityTimingScore(enabled: Boolean): Double?
    fun getActivityMetrics(enabled: Boolean): MotionActivityMetrics?
    fun getStatus(enabled: Boolean): DataSourceStatus
}
