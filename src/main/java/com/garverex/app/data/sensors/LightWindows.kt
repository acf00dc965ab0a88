/*
 * Groups sets of hour-of-day values into morning, daytime and evening windows.
 */
package com.garverex.app.data.sensors

internal data class LightWindows(
    val morningHours: Set<Int>,
    val daytimeHours: Set<Int>,
    val eveningHours: Set<Int>
)
