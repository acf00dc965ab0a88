package com.garverex.app.data.preferences

import java.time.DayOfWeek

import kotlin.comparisons.compareValues

/**
 * Orders by ISO value, Monday 1 through Sunday 7.
 */
internal val dayOfWeekComparator = Comparator<DayOfWeek> { left, right -> compareValues(left.value, right.value) }
