package com.velnerio.core.ui.components

import androidx.compose.runtime.State
import java.time.YearMonth
import kotlinx.coroutines.flow.FlowCollector

// Reads the latest month/callback from State on each emission. While a programmatic
// target page is set (not -1), pages other than that target are ignored.
private class FlexCalendarMonthCollector(
    private val programmaticTarget: IntArray,
    private val first: YearMonth,
    private val latestMonth: State<YearMonth>,
    private val latestOnMonthChange: State<(YearMonth) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val target = programmaticTarget[0]
        // While a target is set, the pages passed on the way are skipped, so the month changes
        // only at the target.
        if (target != -1 && value != target) return
        val settled = CalendarMath.monthAt(first, value)
        // Settling on the month already shown does not call the callback.
        if (settled != latestMonth.value) latestOnMonthChange.value(settled)
    }
}
