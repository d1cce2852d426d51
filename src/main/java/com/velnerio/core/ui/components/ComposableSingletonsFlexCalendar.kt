/*
 * Defines composable lambdas that render sample FlexCalendar setups: a plain calendar wrapped in a
 * padded box and card, and a fuller layout with a view-mode toggle above a card holding a calendar
 * with day markers, a selected date, a today date and a month summary. The plain content and the
 * summary are separate values so other lambdas can pass them in as slot content. Every callback is
 * a no-op, so the shown state never changes.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.theme.FlexColors
import java.time.LocalDate
import java.time.YearMonth

internal val boxedCalendarPreview: @Composable () -> Unit = {
  Box(modifier = Modifier.padding(16.dp), contentAlignment = Alignment.TopStart) {
    // The card's body is the shared plainCalendarContent lambda, so editing that value also
    // changes this preview.
    FlexCard(contentPadding = FlexCalendarDefaults.cardPadding, content = plainCalendarContent)
  }
}

// Calendar without a selected date or day markers.
internal val plainCalendarContent: @Composable ColumnScope.() -> Unit = {
  val month: YearMonth = YearMonth.of(2026, 8)
  FlexCalendar(month = month, onMonthChange = {}, selectedDate = null, onDateClick = {}, today = LocalDate.of(2026, 11, 12))
}

/**
 * The title is the month number followed by a fixed suffix, so month 11 gives a title starting
 * with "11"; the value text stays the same for every month.
 */
internal val monthSummary: @Composable ColumnScope.(YearMonth) -> Unit = { month ->
  CalendarSummary(title = month.getMonthValue().toString().plus("월 계약"), value = "3건 · 2,310,000원")
}

/**
 * The markers cover four days: two share one dot colour, one has three dots with a label from
 * compactAmount, and one has no label.
 */
internal val markedCalendarPreview: @Composable () -> Unit = {
  val selected: LocalDate = LocalDate.of(2026, 11, 12)
  val markers: Map<LocalDate, CalendarDayMarker> = mapOf(LocalDate.of(2026, 11, 3) to CalendarDayMarker(dots = listOf(FlexColors.blue600), label = "2건", description = "계약 2건"), LocalDate.of(2026, 11, 8) to CalendarDayMarker(dots = listOf(FlexColors.blue600), label = "1건", description = "계약 1건"), LocalDate.of(2026, 11, 12) to CalendarDayMarker(dots = listOf(FlexColors.orange500, FlexColors.green500, FlexColors.purple500), label = FlexCalendarDefaults.compactAmount(110000L), description = "기록 3건"), LocalDate.of(2026, 11, 20) to CalendarDayMarker(dots = listOf(FlexColors.orange500), description = "기록 1건"))
  Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    // The toggle always receives Calendar, and its onSelect ignores clicks.
    FlexViewModeToggle(selected = FlexViewMode.Calendar, onSelect = {})
    Spacer(modifier = Modifier.height(12.dp))
    FlexCard(contentPadding = FlexCalendarDefaults.cardPadding, content = {
      val month: YearMonth = YearMonth.of(2026, 11)
      FlexCalendar(month = month, onMonthChange = {}, selectedDate = LocalDate.of(2026, 11, 8), onDateClick = {}, markers = markers, today = selected, summary = monthSummary)
    })
  }
}
