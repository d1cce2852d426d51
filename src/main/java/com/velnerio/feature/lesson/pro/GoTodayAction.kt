/*
 * Wraps the view model's goToday call as a no-argument function.
 */
package com.velnerio.feature.lesson.pro

/** 오늘로 복귀 */
private class GoTodayAction(private val viewModel: ProScheduleViewModel) : () -> Unit {
    override fun invoke() = viewModel.goToday()
}
