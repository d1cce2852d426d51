/*
 * A no-argument callback that forwards each call to the view model's retry.
 */
package com.velnerio.feature.care

internal class RetryAction(private val viewModel: MemberDetailViewModel) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
