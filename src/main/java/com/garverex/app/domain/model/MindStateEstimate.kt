/*
 * Value object bundling a mind-state label with four likelihood scores and a confidence score.
 */
package com.garverex.app.domain.model

/**
 * Explanation defaults to an empty list, so callers may omit it.
 */
data class MindStateEstimate(
    val label: MindStateLabel,
    val relaxationLikelihood: Int,
    val arousalLikelihood: Int,
    val transitionLikelihood: Int,
    val sleepLikelihood: Int,
    val confidence: Int,
    val explanation: List<String> = emptyList(),
)
