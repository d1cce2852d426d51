/*
 * Wraps the view model's refresh call as a no-argument function.
 */
package com.velnerio.feature.lesson.pro

/** 새로고침 */
private class RefreshAction(private val viewModel: ProScheduleViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
