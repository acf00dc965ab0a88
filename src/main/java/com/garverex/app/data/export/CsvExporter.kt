package com.garverex.app.data.export

/**
 * Converts a list of string values to a CSV string.
 */
class CsvExporter {

    /**
     * Every cell is quoted and inner quotes doubled, so commas and quotes survive; rows join with
     * a bare newline.
     */
    fun export(header: List<String>, rows: List<List<String>>): String {
        val all = mutableListOf(header).also { it.addAll(rows) }
        return all.joinToString("\n") { row ->
            row.joinToString(",") { cell -> "\"${cell.replace("\"", "\"\"")}\"" }
        }
    }
}
