/*
 * Renders the lesson booking settings form from the view model's state and routes every edit back
 * through view model calls. `viewModel.state` is collected into `state`, and its `draft` feeds the
 * accepting switch, four rule rows, per-weekday hours and the block list. Tapping a row only sets
 * the local `editing` value, and the matching picker sheet is drawn after the page. Picking calls
 * a view model setter and then clears `editing`. The add-block sheet is driven by
 * `state.addingBlock` instead, keeps its own unsaved inputs, and hands the result to `addDayOff`
 * or `addTimeOff`. One-off messages from the view model flow into the page's snackbar.
 */
package com.velnerio.feature.lesson.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBottomActionBar
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexFailureView
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPage
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexSkeletonPage
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.ChoiceSheet
import com.velnerio.core.ui.components.KDatePickerSheet
import com.velnerio.core.ui.components.SegmentedTabs
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.lesson.BookingLogic
import com.velnerio.feature.lesson.CardNote
import com.velnerio.feature.lesson.LessonBlock
import com.velnerio.feature.lesson.LessonHour
import com.velnerio.feature.lesson.SectionLabel

/**
 * Whole settings page plus its editing sheets. `title` defaults to the page heading and can be
 * overridden by the caller.
 */
@Composable
fun LessonSettingsScreen(
    viewModel: LessonSettingsViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "레슨 설정",
) {
    // Collection is lifecycle-aware, so state updates are not collected while the screen is below
    // the started state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the view model, so the collector restarts only when a different instance is passed.
    // `showSnackbar` suspends until the snackbar goes away, so messages are shown one after
    // another in arrival order.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { snackbarHostState.showSnackbar(it) }
    }
    // Which sheet is open (null means none). It uses plain `remember`, so an open picker is not
    // restored when the composition is recreated.
    var editing by remember { mutableStateOf<Editing?>(null) }
    // The form and the sheets below both read this same draft snapshot for the current
    // recomposition.
    val draft = state.draft

    FlexPage(
        title = title,
        onBack = onBack,
        snackbarHostState = snackbarHostState,
        modifier = modifier,
        bottomBar = {
            if (state.dirty) {
                // The save bar exists only while the draft is dirty. The button's spinner follows
                // `state.saving`.
                FlexBottomActionBar {
                    FlexPrimaryButton(
                        text = "저장",
                        onClick = viewModel::save,
                        modifier = Modifier.weight(1f),
                        loading = state.saving,
                    )
                }
            }
        },
    ) {
        // Order matters here: loading is checked before failure, so a failure is shown only once
        // loading is false.
        when {
            state.loading -> FlexSkeletonPage(Modifier.fillMaxWidth())
            // `viewModel::load` is the retry action of the failure view.
            state.failure != null -> FlexFailureView(state.failure!!, viewModel::load)
            else -> {
                // 시간이 하나도 없으면 회원은 빈 시간을 아예 볼 수 없다. 그 사실부터 알린다.
                if (!state.hasHours) {
                    InfoBanner(
                        text = "여는 시간이 없으면 회원에게 빈 시간이 보이지 않아요.",
                        tone = BannerTone.Warning,
                    )
                }
                // Copied into a local so the null check smart-casts it for the banner call.
                val hoursError = state.hoursError
                if (hoursError != null) {
                    InfoBanner(text = hoursError, tone = BannerTone.Error)
                }

                // 예약 받기 스위치.
                FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
                    // Tapping anywhere on the row calls `setAccepting` with the opposite of
                    // `draft.accepting`, and the subtitle follows the current value.
                    SwitchRow(
                        title = "예약 받기",
                        subtitle = if (draft.accepting) {
                            "회원이 시간을 골라 신청할 수 있어요"
                        } else {
                            "지금은 신청을 받지 않아요"
                        },
                        checked = draft.accepting,
                        onCheckedChange = viewModel::setAccepting,
                    )
                }

                // 규칙 4개. 전부 고정 선택지에서 고른다.
                FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
                    // None of the four rule rows changes a value directly; each one selects an
                    // `Editing` case, and the sheet for it is rendered in the `when (editing)`
                    // block below.
                    FlexMenuRow(
                        title = "레슨 길이",
                        trailingText = "${draft.lessonMinutes}분",
                        onClick = { editing = Editing.Minutes },
                        showChevron = true,
                    )
                    FlexMenuRow(
                        title = "취소 마감",
                        trailingText = BookingLogic.cutoffLabel(draft.cancelCutoffHours),
                        onClick = { editing = Editing.Cutoff },
                        showChevron = true,
                    )
                    FlexMenuRow(
                        title = "신청 마감",
                        trailingText = BookingLogic.leadLabel(draft.minLeadMinutes),
                        onClick = { editing = Editing.Lead },
                        showChevron = true,
                    )
                    FlexMenuRow(
                        title = "예약 가능 기간",
                        trailingText = "${draft.windowDays}일 뒤까지",
                        onClick = { editing = Editing.Window },
                        showChevron = true,
                    )
                }

                // 요일별 여는 시간. 요일마다 시간을 여러 개 둘 수 있다.
                SectionLabel("여는 시간")
                // All seven weekdays are always listed, even with no hours. `filter` keeps
                // `draft.hours` order, and an hour whose weekday is outside 1..7 is not shown
                // anywhere.
                FlexGroupCard(contentPadding = PaddingValues(vertical = 6.dp)) {
                    (1..7).forEach { weekday ->
                        val hours = draft.hours.filter { it.weekday == weekday }
                        // `onEdit` stores the original hour object and which end was tapped; that
                        // original object is later passed to `updateHours` as the entry to
                        // replace.
                        WeekdayHours(
                            weekday = weekday,
                            hours = hours,
                            onEdit = { hour, isStart -> editing = Editing.Hours(hour, isStart) },
                            onRemove = viewModel::removeHours,
                            onAdd = { viewModel.addHours(weekday) },
                            onCopy = { editing = Editing.CopyFrom(weekday) },
                        )
                    }
                }
                Text(
                    "이미 잡힌 예약은 바꾸지 않아요.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = FlexColors.grey500,
                    modifier = Modifier.padding(horizontal = FlexV3.textGutter - FlexV3.screenGutter),
                )

                // 쉬는 날·쉬는 시간.
                SectionLabel(
                    text = "쉬는 날·쉬는 시간",
                    trailing = {
                        FlexPillButton(
                            text = "추가",
                            onClick = viewModel::beginAddBlock,
                            style = FlexPillStyle.Blue,
                        )
                    },
                )
                // A block-load failure takes precedence over both the empty note and the list.
                FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
                    when {
                        state.blocksFailure != null ->
                            CardNote(text = state.blocksFailure!!.message)

                        state.blocks.isEmpty() ->
                            CardNote(text = "잡아 둔 쉬는 날이 없어요.")

                        else -> state.blocks.forEach { block ->
                            BlockRow(block = block, onRemove = { viewModel.removeBlock(block) })
                        }
                    }
                }
            }
        }
    }

    // 편집 시트들. 닫을 때는 전부 "값을 되돌리는" 게 아니라 그 행의 편집을 끝내기만 한다.
    when (val current = editing) {
        // For each rule picker, picking stores the value and closes the sheet, while dismissing
        // only closes it, leaving the draft as it was.
        Editing.Minutes -> PickNumber(
            title = "레슨 길이",
            options = BookingLogic.lessonMinuteChoices,
            selected = draft.lessonMinutes,
            label = { "${it}분" },
            onPick = { viewModel.setLessonMinutes(it); editing = null },
            onDismiss = { editing = null },
        )
        Editing.Cutoff -> PickNumber(
            title = "취소 마감",
            options = BookingLogic.cancelCutoffChoices,
            selected = draft.cancelCutoffHours,
            label = BookingLogic::cutoffLabel,
            onPick = { viewModel.setCancelCutoff(it); editing = null },
            onDismiss = { editing = null },
        )
        Editing.Lead -> PickNumber(
            title = "신청 마감",
            options = BookingLogic.minLeadChoices,
            selected = draft.minLeadMinutes,
            label = BookingLogic::leadLabel,
            onPick = { viewModel.setMinLead(it); editing = null },
            onDismiss = { editing = null },
        )
        Editing.Window -> PickNumber(
            title = "예약 가능 기간",
            options = BookingLogic.windowDayChoices,
            selected = draft.windowDays,
            label = { "${it}일 뒤까지" },
            onPick = { viewModel.setWindowDays(it); editing = null },
            onDismiss = { editing = null },
        )
        is Editing.Hours -> {
            // Half-hour grid: 0..48 times 30 gives 49 values from 0 to 1440 minutes (midnight to
            // the following midnight).
            val step = 30
            // No key, so the list is built once each time this branch enters the composition.
            val all = remember { (0..48).map { it * step } }
            val startMin = current.hour.startMin
            val endMin = current.hour.endMin
            // Start choices drop 1440, giving 0..1410; end choices drop 0, giving 30..1440. This
            // picker does not compare the start with the end.
            PickNumber(
                title = if (current.isStart) "시작 시간" else "끝나는 시간",
                options = all.filter { if (current.isStart) it < 24 * 60 else it > 0 },
                selected = if (current.isStart) startMin else endMin,
                label = SeoulTime::minutesLabel,
                onPick = { minutes ->
                    val picked = if (current.isStart) {
                        // Only the tapped end changes. `updateHours` receives the old hour first,
                        // so the view model can find the entry being replaced.
                        current.hour.copy(startMin = minutes)
                    } else {
                        current.hour.copy(endMin = minutes)
                    }
                    viewModel.updateHours(current.hour, picked)
                    editing = null
                },
                onDismiss = { editing = null },
            )
        }
        is Editing.CopyFrom -> {
            // 자기 자신은 고를 수 없다.
            ChoiceSheet(
                title = "${SeoulTime.weekdayName(current.weekday)}요일 시간을 복사해요",
                options = (1..7).filter { it != current.weekday },
                selected = emptySet(),
                label = { "${SeoulTime.weekdayName(it)}요일" },
                onConfirm = { picked ->
                    viewModel.copyHours(current.weekday, picked.toList())
                    editing = null
                },
                onDismiss = { editing = null },
                multiSelect = true,
                subtitle = "고른 요일의 시간은 바뀌어요.",
                confirmText = "복사하기",
            )
        }
        // No sheet is open.
        null -> Unit
    }

    // 블록 추가 시트.
    if (state.addingBlock) {
        // Visibility belongs to the view model: `beginAddBlock` turns it on, and the sheet's
        // dismissal calls `cancelAddBlock`.
        AddBlockSheet(model = viewModel)
    }
}

/** 값 하나를 목록에서 고르는 시트. */
@Composable
private fun <T> PickNumber(
    title: String,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onPick: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    // Adapts a single value to the set-based `ChoiceSheet`. On confirm it takes the first picked
    // option; if the confirmed set is empty, `onPick` is not called, so a caller's close-on-pick
    // does not run.
    ChoiceSheet(
        title = title,
        options = options,
        selected = setOf(selected),
        label = label,
        onConfirm = { picked -> picked.firstOrNull()?.let(onPick) },
        onDismiss = onDismiss,
    )
}

/**
 * Menu row with a trailing switch. The whole row is the tap target and reports the flipped value.
 */
@Composable
private fun SwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The switch gets a null `onCheckedChange`, so it only displays the state, and taps land on
    // the row's `onClick`.
    FlexMenuRow(
        title = title,
        subtitle = subtitle,
        onClick = { onCheckedChange(!checked) },
        trailing = {
            Switch(
                checked = checked,
                onCheckedChange = null,
                colors = SwitchDefaults.colors(
                    checkedTrackColor = FlexColors.blue500,
                    checkedThumbColor = FlexColors.white,
                    checkedBorderColor = FlexColors.blue500,
                    uncheckedThumbColor = FlexColors.white,
                    uncheckedTrackColor = FlexColors.grey300,
                    uncheckedBorderColor = FlexColors.grey300,
                ),
            )
        },
    )
}

/**
 * 한 요일의 여는 시간들. 시간을 여러 개 둘 수 있다.
 */
@Composable
private fun WeekdayHours(
    weekday: Int,
    hours: List<LessonHour>,
    onEdit: (LessonHour, isStart: Boolean) -> Unit,
    onRemove: (LessonHour) -> Unit,
    onAdd: () -> Unit,
    onCopy: () -> Unit,
) {
    // Header row, then either the day-off note or one row per hour in the given order; nothing is
    // sorted here.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = FlexV3.cardPadding, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "${SeoulTime.weekdayName(weekday)}요일",
                style = FlexV3.menuTitle.copy(fontWeight = FontWeight.SemiBold),
                color = FlexColors.grey900,
                modifier = Modifier.weight(1f),
            )
            // Copy is offered only when this day has hours to copy.
            if (hours.isNotEmpty()) {
                FlexPillButton(text = "복사", onClick = onCopy, style = FlexPillStyle.Grey)
            }
            FlexPillButton(text = "+ 시간", onClick = onAdd, style = FlexPillStyle.Blue)
        }
        if (hours.isEmpty()) {
            Text(
                text = "쉬는 날",
                style = MaterialTheme.typography.bodyMedium,
                color = FlexColors.grey500,
            )
        }
        // Each hour row has start and end pills that open the picker for that end, and a close
        // button that removes exactly this hour object.
        hours.forEach { hour ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FlexPillButton(
                    text = SeoulTime.minutesLabel(hour.startMin),
                    onClick = { onEdit(hour, true) },
                    style = FlexPillStyle.Grey,
                )
                Text("~", color = FlexColors.grey600)
                FlexPillButton(
                    text = SeoulTime.minutesLabel(hour.endMin),
                    onClick = { onEdit(hour, false) },
                    style = FlexPillStyle.Grey,
                )
                Spacer(Modifier.weight(1f))
                FlexIconButton(
                    icon = Icons.Rounded.Close,
                    contentDescription = "이 시간 지우기",
                    onClick = { onRemove(hour) },
                )
            }
        }
    }
}

/**
 * Builds a date label for a block. `endAt` is treated as exclusive, which is why the end date is
 * taken one unit before it.
 */
@Composable
private fun BlockRow(block: LessonBlock, onRemove: () -> Unit) {
    val startDate = SeoulTime.date(block.startAt)
    // Example: a block from midnight of day D to midnight of D+1 gives an end date of D, not D+1.
    val endDate = SeoulTime.date(block.endAt - 1)
    val whenText = when {
        // 자정부터 자정까지(온종일)면 날짜만 보인다. 여러 날이면 끝 날짜도 단다.
        SeoulTime.startOfDay(startDate) == block.startAt &&
            SeoulTime.startOfDay(SeoulTime.plusDays(endDate, 1)) == block.endAt ->
            if (startDate == endDate) {
                // Example: a block from midnight D to midnight D+1 shows only D; from midnight D
                // to midnight D+2 it shows "D ~ D+1".
                SeoulTime.dayLabel(startDate)
            } else {
                "${SeoulTime.dayLabel(startDate)} ~ ${SeoulTime.dayLabel(endDate)}"
            }

        // A partial block within one day shows the day plus a time range; a partial block crossing
        // days falls to the next branch and shows day and time on both ends.
        startDate == endDate ->
            "${SeoulTime.dayLabel(startDate)} ${SeoulTime.timeRange(block.startAt, block.endAt)}"

        else ->
            "${SeoulTime.dayAndTime(block.startAt)} ~ ${SeoulTime.dayAndTime(block.endAt)}"
    }
    // The row itself is not clickable; a blank or missing reason shows no subtitle.
    FlexMenuRow(
        title = whenText,
        onClick = null,
        subtitle = block.reason?.takeIf { it.isNotBlank() },
        trailing = {
            FlexIconButton(
                icon = Icons.Rounded.Close,
                contentDescription = "쉬는 날 지우기",
                onClick = onRemove,
            )
        },
    )
}

/**
 * Unsaved inputs for a new block. They live in `rememberSaveable`, so they survive recreation but
 * are dropped when the sheet leaves the composition, so each opening starts from the defaults.
 */
@Composable
private fun AddBlockSheet(model: LessonSettingsViewModel) {
    // 날짜 하나 + 하루 종일/시간만.
    var day by rememberSaveable { mutableStateOf<String?>(null) }
    // The index matches the order of the `SegmentedTabs` options below.
    var mode by rememberSaveable { mutableStateOf(0) }   // 0: 하루 종일, 1: 시간만
    // The time-only range defaults to 10:00–12:00 (600 to 720 minutes).
    var startMin by rememberSaveable { mutableStateOf(10 * 60) }
    var endMin by rememberSaveable { mutableStateOf(12 * 60) }
    var reason by rememberSaveable { mutableStateOf("") }

    var showDatePicker by remember { mutableStateOf(false) }
    // Tri-state picker switch: null means no picker, true edits the start, false edits the end.
    var timePick by remember { mutableStateOf<Boolean?>(null) }
    // `day` holds the date's `toString()` form and is parsed back here.
    val dayDate = day?.let(SeoulTime::parseDate)

    // Dismissal is reported to the view model; nothing here resets the local fields.
    FlexBottomSheet(
        onDismissRequest = model::cancelAddBlock,
        title = "쉬는 날·쉬는 시간",
    ) {
        Column(
            Modifier.padding(horizontal = FlexSheetDefaults.horizontalPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 날짜. 빈 채로 넣기 버튼은 날짜가 있어야만 켜진다.
            FlexGroupCard(contentPadding = PaddingValues(vertical = 2.dp), containerColor = FlexColors.grey50) {
                FlexMenuRow(
                    title = "날짜",
                    trailingText = dayDate?.let(SeoulTime::dayLabel) ?: "고르기",
                    onClick = { showDatePicker = true },
                    showChevron = true,
                )
            }

            SegmentedTabs(
                options = listOf("하루 종일", "시간만"),
                selectedIndex = mode,
                onSelect = { mode = it },
            )
            // Times appear only in time-only mode, but `startMin` and `endMin` keep their values
            // while the mode is all-day.
            if (mode == 1) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FlexPillButton(
                        text = SeoulTime.minutesLabel(startMin),
                        onClick = { timePick = true },
                        style = FlexPillStyle.Grey,
                    )
                    Text("~", color = FlexColors.grey600)
                    FlexPillButton(
                        text = SeoulTime.minutesLabel(endMin),
                        onClick = { timePick = false },
                        style = FlexPillStyle.Grey,
                    )
                }
            }

            // The reason is cut to 60 characters as it is typed.
            FlexTextField(
                value = reason,
                onValueChange = { reason = it.take(60) },
                modifier = Modifier.fillMaxWidth(),
                label = "이유 (선택)",
                placeholder = "예: 휴가, 대회",
            )

            // Does not close the sheet itself; the sheet stays while `state.addingBlock` is true.
            // In time-only mode, start and end are passed without being compared here.
            FlexPrimaryButton(
                text = "넣기",
                onClick = {
                    val chosen = dayDate ?: return@FlexPrimaryButton   // 날짜를 안 찍으면 넣지 않는다
                    if (mode == 0) {
                        model.addDayOff(chosen, reason)
                    } else {
                        model.addTimeOff(chosen, startMin, endMin, reason)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                enabled = dayDate != null,
            )
        }
    }

    // The picker closes on every confirm. A null pick, or a date before today's date from
    // `SeoulTime`, leaves `day` unchanged.
    if (showDatePicker) {
        // A past date is not taken, so a day off cannot be placed before today.
        KDatePickerSheet(
            initialDate = dayDate,
            onConfirm = { picked ->
                showDatePicker = false
                if (picked != null && picked >= SeoulTime.date(System.currentTimeMillis())) day = picked.toString()
            },
            onDismiss = { showDatePicker = false },
        )
    }

    // Same half-hour grid as the hours picker: start choices run 0..1410 and end choices 30..1440.
    timePick?.let { isStart ->
        val step = 30
        // `24 * 60 / step` is 48, so this builds the same 49 values as the hours picker.
        val all = remember { (0..24 * 60 / step).map { it * step } }
        // Picking writes only the chosen end into the local fields and closes the picker; the view
        // model hears nothing until the add button is tapped.
        PickNumber(
            title = if (isStart) "시작 시간" else "끝나는 시간",
            options = all.filter { if (isStart) it < 24 * 60 else it > 0 },
            selected = if (isStart) startMin else endMin,
            label = SeoulTime::minutesLabel,
            onPick = {
                if (isStart) startMin = it else endMin = it
                timePick = null
            },
            onDismiss = { timePick = null },
        )
    }
}
