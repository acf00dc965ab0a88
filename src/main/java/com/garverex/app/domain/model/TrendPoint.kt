/*
 * One timestamped float sample in a series, with an optional label that defaults to an empty
 * string.
 */
package com.garverex.app.domain.model

data class TrendPoint(
    val epochMillis: Long,
    val value: Float,
    val label: String = ""
)
