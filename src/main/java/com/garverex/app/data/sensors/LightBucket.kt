/*
 * Per-hour sums of log lux and sample counts; set local date or hour overrides zone-derived
 * values.
 */
package com.garverex.app.data.sensors

data class LightBucket(
    var totalLogLux: Double = 0.0,
    var sampleCount: Int = 0,
    var usableLogLux: Double = 0.0,
    var usableSampleCount: Int = 0,
    var coveredSampleCount: Int = 0,
    var localDateEpochDay: Long? = null,
    var localHour: Int? = null
)
