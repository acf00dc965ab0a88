package com.garverex.app.data.preferences

import java.time.DayOfWeek

class DayOfWeekComparator : Comparator<DayOfWeek> {
    /**
     * Orders by ISO day number, Monday 1 through Sunday 7, not by name.
     */
    override fun compare(a: DayOfWeek, b: DayOfWeek): Int = compareValues(a.value, b.value)
}
