/*
 * Holds one timeline item with its epoch time, label and headline, plus drivers that default to an
 * empty list.
 */
package com.garverex.app.domain.model

data class FeelingTimelineEntry(
    val epochMillis: Long,
    val dateLabel: String,
    val headline: String,
    val drivers: List<String> = emptyList(),
)
