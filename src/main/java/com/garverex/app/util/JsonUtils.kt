/*
 * Escapes backslash, double quote, newline, carriage return and tab for use inside a JSON string
 * literal; all other characters, including other control characters, pass through unchanged.
 */
package com.garverex.app.util

object JsonUtils {
    fun escape(value: String): String = buildString {
        value.forEach { char ->
            when (char) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> append(char)
            }
        }
    }
}
