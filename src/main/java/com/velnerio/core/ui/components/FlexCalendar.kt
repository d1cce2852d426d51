/*
 * Draws a month calendar whose months sit in a horizontal pager, plus a two-segment view-mode
 * toggle. The caller owns the shown month and the selected date; the public FlexCalendar reports
 * month changes through onMonthChange, whether they come from the header buttons, the today chip
 * or a swipe. Two effects keep the pager and the month in step. They share the requestedPage
 * holder so that pages passed while scrolling from code are not reported back as user choices.
 * Each pager page builds a MonthGrid of DayCell items, and DayCell shows the selection, today and
 * the markers for its date.
 */
package com.velnerio.core.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.FormatListBulleted
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexMotion
import com.velnerio.core.ui.theme.FlexPreviews
import com.velnerio.core.ui.theme.FlexShapeTokens
import com.velnerio.core.ui.theme.FlexTheme
import com.velnerio.core.ui.theme.rememberReducedMotion
import com.velnerio.core.ui.theme.withTabularNumbers
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import kotlin.math.abs
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Marks that no scroll started from code is pending. Page indices start at 0, so -1 can never
 * match a real page.
 */
private const val NO_TARGET = -1

/**
 * Builds the state only on first composition and restores it through FlexCalendarState.Saver after
 * that. Later changes to initialMonth or initialSelectedDate are ignored.
 */
@Composable
fun rememberFlexCalendarState(
    initialMonth: YearMonth = YearMonth.now(),
    initialSelectedDate: LocalDate? = null,
): FlexCalendarState = rememberSaveable(saver = FlexCalendarState.Saver) {
    FlexCalendarState(initialMonth, initialSelectedDate)
}

@Composable
fun FlexCalendar(
    month: YearMonth,
    onMonthChange: (YearMonth) -> Unit,
    selectedDate: LocalDate?,
    onDateClick: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    markers: Map<LocalDate, CalendarDayMarker> = emptyMap(),
    today: LocalDate = LocalDate.now(),
    minMonth: YearMonth = FlexCalendarDefaults.minMonth,
    maxMonth: YearMonth = FlexCalendarDefaults.maxMonth(today),
    showTodayButton: Boolean = true,
    summary: (@Composable ColumnScope.(YearMonth) -> Unit)? = null,
    headerActions: (@Composable RowScope.() -> Unit)? = null,
) {
    // The bounds are ordered with minOf and maxOf, so a minMonth later than maxMonth is swapped
    // rather than producing an empty range.
    val first = minOf(minMonth, maxMonth)
    val last = maxOf(minMonth, maxMonth)
    val shown = CalendarMath.clamp(month, first, last)
    // The page count is the gap plus one, so both end months get their own page.
    val totalMonths = CalendarMath.monthsBetween(first, last) + 1
    // Inspection mode counts as reduced motion, so previews show the final frame instead of a
    // half-run animation.
    val reduceMotion = rememberReducedMotion() || LocalInspectionMode.current
    // rememberPagerState reads this only on first composition. Later month changes reach the pager
    // through the effect below.
    val initialPage = CalendarMath.monthsBetween(first, shown)
    val pagerState = rememberPagerState(initialPage = initialPage) { totalMonths }
    // The settle collector below runs for a long time. These wrappers let it read the latest shown
    // month and callback without restarting.
    val deliveredMonth by rememberUpdatedState(shown)
    val onMonthChangeState by rememberUpdatedState(onMonthChange)
    // Page the pager is being moved to from code; settled pages are not reported back while it is set.
    val requestedPage = remember { intArrayOf(NO_TARGET) }
    // Restarts whenever the shown month or the first month changes. Restarting cancels a scroll
    // still in flight for the previous target.
    LaunchedEffect(shown, first) {
        val targetPage = CalendarMath.monthsBetween(first, shown).coerceIn(0, totalMonths - 1)
        // Leaves the pager alone when it already rests exactly on the target page, so no target is
        // recorded.
        if (pagerState.currentPage == targetPage && pagerState.currentPageOffsetFraction == 0f) return@LaunchedEffect
        // Recording the target before scrolling makes the collector ignore the pages the pager
        // settles on along the way.
        requestedPage[0] = targetPage
        try {
            // Jumps far moves instantly. For example, going from page 0 to page 5 (gap 5 > 2)
            // scrolls at once, while going from page 0 to page 2 animates.
            if (reduceMotion || abs(pagerState.currentPage - targetPage) > 2) {
                pagerState.scrollToPage(targetPage)
            } else {
                pagerState.animateScrollToPage(targetPage)
            }
        } finally {
            // Clears the target only if it is still this run's target. A cancelled run must not
            // wipe the target that a newer run has already set.
            if (requestedPage[0] == targetPage) requestedPage[0] = NO_TARGET
        }
    }
    // Keyed on first because the mapping from page index to month depends on it.
    LaunchedEffect(pagerState, first) {
        snapshotFlow { pagerState.settledPage }
            .distinctUntilChanged()
            .collect { p ->
                if (requestedPage[0] == NO_TARGET) {
                    // The user settled on a page by swiping, so it is turned into a month. The
                    // month is reported only when it differs from the one already shown, which
                    // avoids echoing the caller's own value back.
                    val newMonth = CalendarMath.monthAt(first, p)
                    if (newMonth != deliveredMonth) onMonthChangeState(newMonth)
                } else if (requestedPage[0] == p) {
                    // The scroll from code reached its target, so later settles count as user
                    // swipes again.
                    requestedPage[0] = NO_TARGET
                }
            }
    }
    val todayMonth = YearMonth.from(today)
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // The back and forward buttons are disabled at the range ends, so stepping one month can
        // never leave the range. The today chip is shown only when today's month is in range and
        // is not already shown.
        MonthHeader(
            month = shown,
            canGoBack = shown > first,
            canGoForward = shown < last,
            onPrevious = { onMonthChange(shown.minusMonths(1)) },
            onNext = { onMonthChange(shown.plusMonths(1)) },
            showToday = showTodayButton && shown != todayMonth && todayMonth in first..last,
            onToday = { onMonthChange(todayMonth) },
            actions = headerActions,
        )
        // The summary slot receives the shown month and is skipped entirely, spacer included, when
        // it is null.
        if (summary != null) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 4.dp),
            ) {
                summary(shown)
            }
            Spacer(Modifier.height(8.dp))
        }
        WeekdayRow()
        // animateContentSize lets the pager's height ease when the grid on a new page has a
        // different height. The month-string key ties each page's composition to its month.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth()
                .then(if (reduceMotion) Modifier else Modifier.animateContentSize(FlexMotion.stateTween())),
            verticalAlignment = Alignment.Top,
            key = { CalendarMath.monthAt(first, it).toString() },
        ) { page ->
            MonthGrid(
                month = CalendarMath.monthAt(first, page),
                today = today,
                selectedDate = selectedDate,
                markers = markers,
                reduced = reduceMotion,
                onDateClick = onDateClick,
            )
        }
    }
}

/**
 * Binds the calendar to a FlexCalendarState: paging goes through showMonth, and by default a tap
 * selects the date in the state. Passing onDateClick replaces that default selection.
 */
@Composable
fun FlexCalendar(
    state: FlexCalendarState,
    modifier: Modifier = Modifier,
    markers: Map<LocalDate, CalendarDayMarker> = emptyMap(),
    onDateClick: (LocalDate) -> Unit = { state.select(it) },
    today: LocalDate = LocalDate.now(),
    minMonth: YearMonth = FlexCalendarDefaults.minMonth,
    maxMonth: YearMonth = FlexCalendarDefaults.maxMonth(today),
    showTodayButton: Boolean = true,
    summary: (@Composable ColumnScope.(YearMonth) -> Unit)? = null,
    headerActions: (@Composable RowScope.() -> Unit)? = null,
) = FlexCalendar(
    month = state.month,
    onMonthChange = state::showMonth,
    selectedDate = state.selectedDate,
    onDateClick = onDateClick,
    modifier = modifier,
    markers = markers,
    today = today,
    minMonth = minMonth,
    maxMonth = maxMonth,
    showTodayButton = showTodayButton,
    summary = summary,
    headerActions = headerActions,
)

/**
 * mergeDescendants makes screen readers read the title, value and detail as one item.
 */
@Composable
fun CalendarSummary(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
) = Column(modifier = modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
    Text(title, style = MaterialTheme.typography.labelLarge, color = FlexColors.grey600)
    Spacer(Modifier.height(2.dp))
    CountUpText(
        text = value,
        style = MaterialTheme.typography.headlineMedium,
        color = FlexColors.grey900,
        animateOnFirstShow = false,
    )
    // A null or blank detail drops both the text and its spacer.
    if (!detail.isNullOrBlank()) {
        Spacer(Modifier.height(2.dp))
        Text(
            text = detail,
            style = MaterialTheme.typography.bodySmall,
            color = FlexColors.grey500,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Lays out the month title, back and forward buttons, the optional today chip and any caller
 * actions in a row at least 48dp tall.
 */
@Composable
private fun MonthHeader(
    month: YearMonth,
    canGoBack: Boolean,
    canGoForward: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    showToday: Boolean,
    onToday: () -> Unit,
    actions: (@Composable RowScope.() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A disabled button is also tinted lighter, so the range end is visible.
        FlexIconButton(
            Icons.Rounded.ChevronLeft,
            "이전 달",
            onPrevious,
            enabled = canGoBack,
            tint = if (canGoBack) FlexColors.grey700 else FlexColors.grey300,
        )
        Text(
            text = CalendarMath.monthTitle(month),
            modifier = Modifier.semantics {
                // As a polite live-region heading, the title is announced to screen readers
                // whenever the month changes.
                heading()
                liveRegion = LiveRegionMode.Polite
            },
            color = FlexColors.grey900,
            style = MaterialTheme.typography.titleLarge.withTabularNumbers(),
        )
        FlexIconButton(
            Icons.Rounded.ChevronRight,
            "다음 달",
            onNext,
            enabled = canGoForward,
            tint = if (canGoForward) FlexColors.grey700 else FlexColors.grey300,
        )
        // The weighted spacer pushes the today chip and the actions to the trailing edge.
        Spacer(Modifier.weight(1f))
        if (showToday) {
            Text(
                text = "오늘",
                modifier = Modifier
                    .padding(end = 4.dp)
                    .flexClickable(
                        onClick = onToday,
                        haptic = true,
                        shape = FlexShapeTokens.pill,
                        onClickLabel = "이번 달로 가기",
                    )
                    .background(FlexColors.grey100)
                    .heightIn(min = 32.dp)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = FlexColors.grey700,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // Actions run in this Row's scope, so they can use RowScope modifiers such as weight.
        actions?.invoke(this)
    }
}

@Composable
private fun WeekdayRow() {
    // Hidden from accessibility services, since each day cell carries its own spoken description.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 2.dp)
            .clearAndSetSemantics {},
    ) {
        CalendarMath.weekdayLabels.forEachIndexed { index, label ->
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = when (index) {
                    0 -> FlexCalendarDefaults.sundayColor
                    6 -> FlexCalendarDefaults.saturdayColor
                    else -> FlexColors.grey500
                },
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun MonthGrid(
    month: YearMonth,
    today: LocalDate,
    selectedDate: LocalDate?,
    markers: Map<LocalDate, CalendarDayMarker>,
    reduced: Boolean,
    onDateClick: (LocalDate) -> Unit,
) {
    // The week layout is rebuilt only when the month changes, not on selection or marker changes.
    val weeks = remember(month) { CalendarMath.weeks(month) }
    Column(Modifier.fillMaxWidth()) {
        weeks.forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                week.forEach { date ->
                    if (date == null) {
                        // A null slot is a blank with the same weight and height as a day cell, so
                        // the columns stay aligned across weeks.
                        Spacer(Modifier.weight(1f).height(FlexCalendarDefaults.cellHeight))
                    } else {
                        DayCell(
                            date = date,
                            isToday = date == today,
                            isSelected = date == selectedDate,
                            marker = markers[date],
                            reduced = reduced,
                            onClick = { onDateClick(date) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DayCell(
    date: LocalDate,
    isToday: Boolean,
    isSelected: Boolean,
    marker: CalendarDayMarker?,
    reduced: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The first matching case wins. For example, a selected Sunday that is also today is drawn
    // white, and an unselected today is blue whatever its weekday.
    val textColor = when {
        isSelected -> FlexColors.white
        isToday -> FlexColors.blue600
        date.dayOfWeek == DayOfWeek.SUNDAY -> FlexCalendarDefaults.sundayColor
        date.dayOfWeek == DayOfWeek.SATURDAY -> FlexCalendarDefaults.saturdayColor
        else -> FlexColors.grey800
    }
    // With reduced motion, snap() applies the new color at once instead of running the 150ms
    // tween.
    val fill by animateColorAsState(
        targetValue = if (isSelected) FlexColors.blue500 else Color.Transparent,
        animationSpec = if (reduced) snap() else FlexMotion.stateTween(150),
        label = "calendar-day-fill",
    )
    val animatedTextColor by animateColorAsState(
        targetValue = textColor,
        animationSpec = if (reduced) snap() else FlexMotion.stateTween(150),
        label = "calendar-day-text",
    )
    // The spoken label is the date, then a today suffix, then the marker's description when it is
    // not blank.
    val description = buildString {
        append(CalendarMath.spokenDate(date))
        if (isToday) append(", 오늘")
        marker?.description?.takeIf { it.isNotBlank() }?.let { append(", ").append(it) }
    }
    // The fixed height keeps every cell in a row the same height, whatever its markers.
    Column(
        modifier = modifier
            .height(FlexCalendarDefaults.cellHeight)
            .flexClickable(
                onClick = onClick,
                pressedScale = 0.92f,
                onClickLabel = "이 날 보기",
                overlayShape = RoundedCornerShape(14.dp),
            )
            .clearAndSetSemantics {
                contentDescription = description
                selected = isSelected
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(3.dp))
        Box(
            modifier = Modifier
                .size(FlexCalendarDefaults.dayCircle)
                .background(fill, CircleShape)
                .then(
                    if (isToday && !isSelected) {
                        Modifier.border(1.5.dp, FlexColors.blue500, CircleShape)
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = date.dayOfMonth.toString(),
                color = animatedTextColor,
                fontWeight = if (isSelected || isToday) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge.withTabularNumbers(),
            )
        }
        Spacer(Modifier.height(2.dp))
        DayMarkers(marker = marker, selected = isSelected)
    }
}

/**
 * Reserves a fixed 17dp block even when empty, so days with and without markers keep the number
 * circle at the same height.
 */
@Composable
private fun DayMarkers(marker: CalendarDayMarker?, selected: Boolean) {
    Column(
        modifier = Modifier
            .height(17.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.Top),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (marker != null && !marker.isEmpty) {
            if (marker.dots.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Dots beyond MaxDots are dropped.
                    marker.dots.take(FlexCalendarDefaults.MaxDots).forEach { color ->
                        Box(
                            Modifier
                                .padding(top = 1.dp)
                                .size(5.dp)
                                .background(color, CircleShape),
                        )
                    }
                }
            }
            val label = marker.label
            if (!label.isNullOrBlank()) {
                // A long label is clipped on one line rather than wrapped, so the block height
                // holds.
                Text(
                    text = label,
                    color = marker.labelColor,
                    fontSize = 10.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                    lineHeight = 12.sp,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall.withTabularNumbers(),
                )
            }
        }
    }
}

/**
 * Slides one white thumb under a row of equal-width options. Clicking the option that is already
 * selected does not call onSelect.
 */
@Composable
fun FlexViewModeToggle(
    selected: FlexViewMode,
    onSelect: (FlexViewMode) -> Unit,
    modifier: Modifier = Modifier,
    trackColor: Color = FlexColors.grey200,
) {
    val reduceMotion = rememberReducedMotion() || LocalInspectionMode.current
    val segmentWidth = 66.dp
    // The thumb offset is the segment width times the mode's ordinal. For example, ordinal 1
    // slides it 66dp, onto the second segment. This lines up because entries lists the modes in
    // ordinal order.
    val thumbOffset by animateDpAsState(
        targetValue = segmentWidth * selected.ordinal,
        animationSpec = if (reduceMotion) snap() else FlexMotion.slideSpring(),
        label = "view-mode-thumb",
    )
    // The outer box keeps a 48dp minimum touch height around the 36dp track.
    Box(modifier = modifier.heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .height(36.dp)
                .background(trackColor, FlexShapeTokens.pill)
                .padding(3.dp),
        ) {
            // Drawn before the Row, so the thumb sits behind the icons and labels.
            Box(
                modifier = Modifier
                    .offset(x = thumbOffset)
                    .width(segmentWidth)
                    .height(30.dp)
                    .background(FlexColors.white, FlexShapeTokens.pill),
            )
            Row {
                FlexViewMode.entries.forEach { mode ->
                    val isList = mode == FlexViewMode.List
                    val icon = if (isList) Icons.AutoMirrored.Rounded.FormatListBulleted
                    else Icons.Rounded.CalendarMonth
                    ViewModeOption(
                        mode = mode,
                        icon = icon,
                        selected = mode == selected,
                        segmentWidth = segmentWidth,
                        onClick = { if (mode != selected) onSelect(mode) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ViewModeOption(
    mode: FlexViewMode,
    icon: ImageVector,
    selected: Boolean,
    segmentWidth: Dp,
    onClick: () -> Unit,
) {
    val contentColor = if (selected) FlexColors.grey900 else FlexColors.grey600
    // Each option uses the same segmentWidth as the thumb offset. Tab role and selected state let
    // screen readers report which mode is active.
    Row(
        modifier = Modifier
            .width(segmentWidth)
            .height(30.dp)
            .flexClickable(
                onClick = onClick,
                haptic = true,
                shape = FlexShapeTokens.pill,
                pressedScale = 0.94f,
                role = Role.Tab,
            )
            .semantics { this.selected = selected },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The icon has no description because the text label beside it already names the mode.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = contentColor,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = mode.label,
            style = MaterialTheme.typography.labelLarge,
            color = contentColor,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@FlexPreviews
@Composable
private fun FlexCalendarPreview() = FlexTheme {
    // A fixed today keeps the preview's highlighted day and markers the same on every render.
    val today = LocalDate.of(2026, 9, 30)
    var month by remember { mutableStateOf(YearMonth.from(today)) }
    var selected by remember { mutableStateOf<LocalDate?>(null) }
    val sample = mapOf(
        today.withDayOfMonth(3) to CalendarDayMarker(
            label = "8건", labelColor = FlexColors.blue600,
            dots = listOf(FlexColors.blue500, FlexColors.grey600),
        ),
        today.withDayOfMonth(5) to CalendarDayMarker(label = "1만원", labelColor = FlexColors.blue500),
        today.withDayOfMonth(14) to CalendarDayMarker(dots = listOf(FlexColors.blue500)),
        today.withDayOfMonth(18) to CalendarDayMarker(dots = listOf(FlexColors.grey600)),
    )
    Column(Modifier.width(320.dp)) {
        FlexCalendar(
            month = month,
            onMonthChange = { month = it },
            selectedDate = selected,
            onDateClick = { selected = it },
            markers = sample,
            today = today,
            summary = { m ->
                CalendarSummary(
                    title = "${m.monthValue}월 수입",
                    value = "+${m.monthValue * 10_000}원",
                    detail = "일정 12건",
                )
            },
        )
        Spacer(Modifier.height(12.dp))
        FlexViewModeToggle(selected = FlexViewMode.List, onSelect = {})
    }
}

@FlexPreviews
@Composable
private fun FlexCalendarSixWeeksPreview() = FlexTheme {
    FlexCalendar(
        month = YearMonth.of(2026, 8),
        onMonthChange = {},
        selectedDate = null,
        onDateClick = {},
        today = LocalDate.of(2026, 8, 31),
    )
}
