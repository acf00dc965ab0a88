/*
 * Turns each DayOfWeek into its constant name, such as MONDAY.
 */
package com.garverex.app.data.preferences

import java.time.DayOfWeek

internal val dayNameTransform: (DayOfWeek) -> CharSequence = { it.name }
