/*
 * A no-argument action that calls submit on the booking view model.
 */
package com.velnerio.feature.lesson.member

class SubmitAction(
    private val viewModel: BookingTabViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.submit()
    }
}
