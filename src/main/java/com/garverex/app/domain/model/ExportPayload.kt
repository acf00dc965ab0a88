/*
 * Bundles an export's file name, MIME type, text content and generation time as immutable values.
 */
package com.garverex.app.domain.model

data class ExportPayload(
    val fileName: String,
    val mimeType: String,
    val content: String,
    val generatedAt: Long,
)
