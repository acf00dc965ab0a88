/*
 * Orders days by their ISO number, Monday 1 through Sunday 7, offered as a value and as a class.
 */
package com.garverex.app.data.preferences

import java.time.DayOfWeek

import kotlin.comparisons.compareValues

internal val dayOfWeekComparator = Comparator<DayOfWeek> { left, right -> compareValues(left.value, right.value) }

class DayOfWeekComparator : Comparator<DayOfWeek> {
    override fun compare(a: DayOfWeek, b: DayOfWeek): Int = compareValues(a.value, b.value)
}
