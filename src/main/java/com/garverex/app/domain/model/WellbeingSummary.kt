/*
 * An immutable text summary made of a title and body, stamped with a generatedAt Long.
 */
package com.garverex.app.domain.model

data class WellbeingSummary(
    val title: String,
    val body: String,
    val generatedAt: Long
)
