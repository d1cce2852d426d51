/*
 * A no-argument action that calls extendDates on the booking view model.
 */
package com.velnerio.feature.lesson.member

class ExtendDatesAction(
    private val viewModel: BookingTabViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.extendDates()
    }
}
