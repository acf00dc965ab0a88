/*
 * One mood sample of valence, energy and stability at an epoch-millisecond time.
 */
package com.garverex.app.domain.model

data class MoodTrendPoint(
    val epochMillis: Long,
    val valence: Int,
    val energy: Int,
    val stability: Int,
)
