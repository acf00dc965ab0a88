/*
 * Contract for reading light-sensor status and exposure results, taking an enabled flag and an
 * optional wake time per call; results may be null.
 */
package com.garverex.app.data.sensors

import com.garverex.app.domain.model.DataSourceStatus

import java.time.LocalTime

interface LightSensorDataSource {
    fun getStatus(enabled: Boolean): DataSourceStatus
    fun getLightExposureScore(
        enabled: Boolean,
        wakeTime: LocalTime? = null
    ): Double?

    fun getLightExposureMetrics(
        enabled: Boolean,
        wakeTime: LocalTime? = null
    ): LightExposureMetrics?
}
