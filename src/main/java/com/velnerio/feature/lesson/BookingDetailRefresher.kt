/*
 * Exposes the view model's refresh as a plain () -> Unit callback.
 */
package com.velnerio.feature.lesson

/**
 * 호출 시 viewModel.refresh().
 */
internal class BookingDetailRefresher(
    private val viewModel: BookingDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
