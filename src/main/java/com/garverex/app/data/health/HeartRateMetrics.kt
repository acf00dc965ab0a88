package com.garverex.app.data.health

/** Heart rate summary. Values are null when not available. */
data class HeartRateMetrics(
    val averageBpm: Double?,
    /** Day-time average. */
    val dayAverageBpm: Double?,
    /** Night-time average. */
    val nightAverageBpm: Double?
)
