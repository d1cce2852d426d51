/*
 * Binds one fixed date to a date-selection callback, so the callback can run without arguments.
 */
package com.velnerio.feature.lesson.member

import kotlinx.datetime.LocalDate

class DateSelectAction(
    private val onSelectDate: (LocalDate) -> Unit,
    private val date: LocalDate,
) : () -> Unit {
    override fun invoke() {
        onSelectDate(date)
    }
}
