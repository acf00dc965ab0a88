/*
 * Carries a CRS score together with its label and contributing factors.
 */
package com.garverex.app.domain.model

data class CrsResult(
    val score: Int,
    val label: String,
    val contributingFactors: List<String>,
)
