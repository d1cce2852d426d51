/*
 * Wraps the view model's retry call as a no-argument function.
 */
package com.velnerio.feature.lesson.pro

/** 다시 시도 */
private class RetryAction(private val viewModel: ProScheduleViewModel) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
