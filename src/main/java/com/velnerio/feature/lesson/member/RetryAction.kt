/*
 * A no-argument action that calls retry on the booking view model.
 */
package com.velnerio.feature.lesson.member

class RetryAction(
    private val viewModel: BookingTabViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
