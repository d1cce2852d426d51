/*
 * A no-argument action that calls refresh on the booking view model.
 */
package com.velnerio.feature.lesson.member

class RefreshAction(
    private val viewModel: BookingTabViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
