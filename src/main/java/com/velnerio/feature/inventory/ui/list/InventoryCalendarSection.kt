/*
 * Builds the calendar part of the inventory list as lazy-list items. The first item is a card
 * holding the month calendar, with per-day markers and a monthly summary. When a day is selected,
 * it is followed by either an empty-day card or a header plus one item per record. All data comes
 * from InventoryListUiState, and month changes, date taps and add requests go back out through the
 * callbacks. The header and record items draw their backgrounds with cardSegmentShape so they
 * stack into one visual card: the header is the top segment and the last record closes it.
 */
package com.velnerio.feature.inventory.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.components.CalendarDayMarker
import com.velnerio.core.ui.components.CalendarSummary
import com.velnerio.core.ui.components.FlexCalendar
import com.velnerio.core.ui.components.FlexCalendarDefaults
import com.velnerio.core.ui.components.FlexCard
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.Hairline
import com.velnerio.core.ui.components.Icon3D
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.theme.withTabularNumbers
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.ui.common.colors

import java.time.LocalDate
import java.time.YearMonth

/**
 * Maps each calendar day to a marker, with one dot per category in list order. A day with a
 * positive total shows a compact amount label; otherwise it shows a count label, so a day with 3
 * records and total 0 shows the count for 3. An empty input gives an empty map.
 */
internal fun calendarMarkers(days: Map<LocalDate, CalendarDay>): Map<LocalDate, CalendarDayMarker> =
    days.mapValues { (_, day) ->
        CalendarDayMarker(
            dots = day.categories.map { it.colors.dot },
            label = if (day.totalAmount > 0) FlexCalendarDefaults.compactAmount(day.totalAmount) else FlexCalendarDefaults.countLabel(day.count),
            description = buildString {
                append("기록 ${day.count}건")
                // The sum and the category list are appended only when present, so a zero-total
                // day with no categories reads just "기록 N건".
                if (day.totalAmount > 0) append(", 합계 ${KoreanFormat.won(day.totalAmount)}")
                if (day.categories.isNotEmpty()) append(", ${day.categories.joinToString("·") { it.label }}")
            },
        )
    }

/**
 * Items are added in order: the calendar card, then items for the selected day. The row lambda
 * receives the record, true when no category filter is set, and whether the record is the last one
 * for the day.
 */
internal fun LazyListScope.calendarSection(
    state: InventoryListUiState,
    onMonthChange: (YearMonth) -> Unit,
    onDayClick: (LocalDate) -> Unit,
    onAdd: () -> Unit,
    row: @Composable (InventoryRecord, Boolean, Boolean) -> Unit,
) {
    item(key = "calendar", contentType = "calendar") {
        // Markers are rebuilt only when the calendarDays key changes, not on every recomposition
        // of this item.
        val markers = remember(state.calendarDays) { calendarMarkers(state.calendarDays) }
        FlexCard(modifier = Modifier.fillMaxWidth(), contentPadding = FlexCalendarDefaults.cardPadding) {
            // The summary title falls back to "전체" when no category is set. The detail line is
            // null, and so not shown, unless missingAmountCount is above zero.
            FlexCalendar(
                month = state.calendarMonth,
                onMonthChange = onMonthChange,
                selectedDate = state.selectedDay,
                onDateClick = onDayClick,
                markers = markers,
                today = state.today,
                summary = { month ->
                CalendarSummary(
                    title = "${month.monthValue}월 ${state.category?.label ?: "전체"} 입고",
                    value = "${state.calendarTotals.count}건 · ${KoreanFormat.won(state.calendarTotals.totalAmount)}",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    detail = state.calendarTotals.missingAmountCount
                        .takeIf { it > 0 }
                        ?.let { "금액 미확인 ${it}건" },
                )
            })
        }
    }

    // With no selected day, nothing follows the calendar card.
    state.selectedDay?.let { date ->
        if (state.dayRecords.isEmpty()) {
            item(key = "day-empty", contentType = "empty") {
                EmptyDayCard(
                    message = "이 날은 ${state.category?.label?.let { "$it " }.orEmpty()}기록이 없어요",
                    date = date,
                    onAdd = onAdd,
                )
            }
        } else {
            // Fixed keys such as "day-header" and "day-empty" cannot collide with record keys,
            // which carry the "day-" prefix plus an id. Record ids must be distinct within
            // dayRecords because lazy-list keys must be unique.
            item(key = "day-header", contentType = "month-header") {
                Row(
                    modifier = Modifier
                        .padding(top = FlexV3.cardGap)
                        .fillMaxWidth()
                        .background(FlexColors.white, cardSegmentShape(isFirst = true, isLast = false))
                        // Read the header row as a single element for accessibility
                        .semantics(mergeDescendants = true) {}
                        .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "${KoreanFormat.monthDay(date)} ${KoreanFormat.dayOfWeek(date.dayOfWeek)}요일",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = FlexColors.grey900,
                        fontWeight = FontWeight.Bold,
                    )
                    // The two trailing spaces separate the count from the amount that follows.
                    Text(
                        "${state.dayRecords.size}건  ",
                        style = MaterialTheme.typography.labelLarge.withTabularNumbers(),
                        color = FlexColors.grey500,
                    )
                    // Records with a null amount count as 0, so amounts 5000, null and 3000 give a
                    // header total of 8000.
                    Text(
                        KoreanFormat.won(state.dayRecords.sumOf { it.totalAmount ?: 0L }),
                        style = MaterialTheme.typography.titleMedium.withTabularNumbers(),
                        color = FlexColors.grey900,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            state.dayRecords.forEachIndexed { index, record ->
                val last = index == state.dayRecords.lastIndex
                item(key = "day-${record.id}", contentType = "record") {
                    Column(
                        modifier = Modifier.background(FlexColors.white, cardSegmentShape(isFirst = false, isLast = last)),
                    ) {
                        // The divider goes only between records, never above the first one, which
                        // sits directly under the header.
                        if (index > 0) Hairline(startInset = RowTextInset, endInset = 20.dp)
                        row(record, state.category == null, last)
                    }
                }
            }
        }
    }
}

/**
 * Shows the selected date, the message passed in and an add button that calls onAdd, all in a
 * standalone card with the same top gap as the day header.
 */
@Composable
private fun EmptyDayCard(message: String, date: LocalDate, onAdd: () -> Unit) {
    FlexCard(
        modifier = Modifier.fillMaxWidth().padding(top = FlexV3.cardGap),
        contentPadding = PaddingValues(start = 20.dp, top = 14.dp, end = 12.dp, bottom = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon3D(image = FlexImages.flatCalendar, size = 48.dp)
            Spacer(Modifier.width(14.dp))
            // The text column takes the leftover width, keeping the icon and button at their
            // natural sizes.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "${KoreanFormat.monthDay(date)} ${KoreanFormat.dayOfWeek(date.dayOfWeek)}요일",
                    style = MaterialTheme.typography.titleSmall,
                    color = FlexColors.grey900,
                )
                Text(
                    message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = FlexColors.grey600,
                )
            }
            Spacer(Modifier.width(8.dp))
            FlexPillButton(
                text = "재고 추가",
                onClick = onAdd,
                style = FlexPillStyle.Blue,
                icon = Icons.Rounded.Add,
            )
        }
    }
}
