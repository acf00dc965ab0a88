/*
 * Immutable record of a title, body, generation timestamp and disclaimer text.
 */
package com.garverex.app.domain.model

data class ClinicianSupportSummary(
    val title: String,
    val body: String,
    val generatedAt: Long,
    val disclaimer: String
)
