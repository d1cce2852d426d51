/*
 * Exposes the view model's refresh call as a plain no-argument callback.
 */
package com.velnerio.feature.care

class MyRecordsRefresh(private val viewModel: MyRecordsViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
