/*
 * A date callback that passes each date it receives to the view model's selectDate.
 */
package com.velnerio.feature.lesson.member

import kotlinx.datetime.LocalDate

class SelectDateAction(
    private val viewModel: BookingTabViewModel,
) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) {
        viewModel.selectDate(date)
    }
}
