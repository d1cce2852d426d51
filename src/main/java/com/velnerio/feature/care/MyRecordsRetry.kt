/*
 * Exposes the view model's retry call as a plain no-argument callback.
 */
package com.velnerio.feature.care

class MyRecordsRetry(private val viewModel: MyRecordsViewModel) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
