/*
 * Turns a DayOfWeek into its enum constant name, such as MONDAY.
 */
package com.garverex.app.data.preferences

import java.time.DayOfWeek

internal object DayOfWeekNameSelector : (DayOfWeek) -> CharSequence {
    override fun invoke(day: DayOfWeek): CharSequence = day.name
}
