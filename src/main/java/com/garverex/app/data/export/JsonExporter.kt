/*
 * Builds one JSON array text with one object per map, in list and entry order; an empty list gives
 * [].
 */
package com.garverex.app.data.export

import com.garverex.app.util.JsonUtils

/**
 * Converts a list of maps to a JSON string.
 */
class JsonExporter {

    fun export(objects: List<Map<String, Any?>>): String {
        return objects.joinToString(",", "[", "]") { map ->
            map.entries.joinToString(",", "{", "}") { (k, v) ->
                val escapedKey = JsonUtils.escape(k)
                // Numbers and booleans go unquoted; any other non-null value is quoted from its
                // toString, so nested maps become strings.
                val value = when (v) {
                    null -> "null"
                    is Number, is Boolean -> v.toString()
                    else -> "\"${JsonUtils.escape(v.toString())}\""
                }
                "\"$escapedKey\":$value"
            }
        }
    }
}
