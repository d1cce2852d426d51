/*
 * Shows a member's booking screen, where they see their own bookings and ask for a lesson time. It
 * reads one state object from BookingTabViewModel and sends every user action back through that
 * view model's methods. While the state has a blocker, the whole body is replaced by an
 * empty-state message. Otherwise BookingBody places MyBookings and Picker side by side or stacked,
 * depending on window width. Whenever the state holds a pending slot, a confirm sheet sits on top
 * of the page, collecting a note and submitting the request.
 */
package com.velnerio.feature.lesson.member

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexImages
import com.velnerio.core.ui.components.FlexPageState
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexRefreshBox
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexTabPage
import com.velnerio.core.ui.components.FlexTextField
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.components.WindowWidthClass
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.components.rememberWindowWidthClass
import com.velnerio.core.ui.navigation.OnServerRefresh
import com.velnerio.core.ui.navigation.SERVER_REFRESH_INTERVAL_MILLIS
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.lesson.Booking
import com.velnerio.feature.lesson.BookingLogic
import com.velnerio.feature.lesson.BookingRow
import com.velnerio.feature.lesson.CardNote
import com.velnerio.feature.lesson.SectionLabel
import com.velnerio.feature.lesson.Slot
import com.velnerio.feature.lesson.SlotChip
import kotlinx.datetime.LocalDate

/**
 * Member booking hub:
 * "내 예약" list, then the picker ("예약하기") — date strip, selected-day
 * label, and wrapping time chips. Tapping a free slot opens a confirm sheet
 * with the optional note; the pending request is owned by the ViewModel.
 */
@Composable
fun BookingTabScreen(
    viewModel: BookingTabViewModel,
    onOpenBooking: (String) -> Unit,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    initialDate: LocalDate? = null,
) {
    // Collected with lifecycle awareness, so the screen recomposes on each new state only while it
    // is at least started.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    // Remembered so the same host survives recomposition; FlexTabPage displays it and the message
    // collector below writes to it.
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the view model, so collection restarts only if a different view model is passed.
    // showSnackbar suspends until the snackbar is dismissed, so messages are shown one after
    // another, never stacked.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { snackbarHostState.showSnackbar(it) }
    }
    // Land on the date the caller requests — re-applied only when the requested
    // date changes, so a user flipping the date chip afterwards is not fought.
    LaunchedEffect(initialDate) { if (initialDate != null) viewModel.selectDate(initialDate) }
    // Refresh when the screen resumes and on every server refresh tick.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel::refresh.invoke() }
    // Both refresh paths call the same refresh as pull-to-refresh, so repeated triggers all land
    // in the view model.
    OnServerRefresh(SERVER_REFRESH_INTERVAL_MILLIS) { viewModel::refresh.invoke() }

    // A blank proName leaves the subtitle null; for example, proName "A" with lessonMinutes 50
    // gives "A 프로 · 50분 레슨".
    FlexTabPage(
        title = "예약",
        snackbarHostState = snackbarHostState,
        modifier = modifier,
        subtitle = uiState.proName.takeIf { it.isNotBlank() }
            ?.let { "$it 프로 · ${uiState.lessonMinutes}분 레슨" },
        onBack = onBack,
    ) { paddingValues ->
        FlexPageState(
            loading = uiState.loading,
            failure = uiState.failure,
            onRetry = viewModel::retry,
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = FlexV3.screenGutter),
        ) {
            // Copied to a local so the null check smart-casts and blocker.message can be read
            // directly.
            val blocker = uiState.blocker
            if (blocker != null) {
                // A blocker replaces the whole body, "내 예약" included.
                EmptyState(
                    title = "아직 예약할 수 없어요",
                    message = blocker.message,
                    icon3d = FlexImages.flatCalendar,
                )
            } else {
                // The refreshing flag drives only the pull indicator. The first load is handled by
                // FlexPageState's loading flag above.
                FlexRefreshBox(
                    refreshing = uiState.refreshing,
                    onRefresh = viewModel::refresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    BookingBody(
                        uiState = uiState,
                        onOpenBooking = onOpenBooking,
                        onSelectDate = viewModel::selectDate,
                        onExtend = viewModel::extendDates,
                        onPick = viewModel::pick,
                    )
                }
            }
        }
    }

    // Placed outside FlexTabPage so the sheet overlays the page. It stays up for as long as
    // pending is non-null, so closing it depends on the view model clearing pending after
    // dismissPick or submit.
    uiState.pending?.let { pending ->
        FlexBottomSheet(
            onDismissRequest = viewModel::dismissPick,
            title = "이 시간으로 신청할까요?",
        ) {
            Column(
                modifier = Modifier.padding(horizontal = FlexSheetDefaults.horizontalPadding),
            ) {
                // Built from the pending slot together with the lesson length and pro name, the
                // same two values used in the subtitle.
                Text(
                    text = BookingLogic.slotSummary(pending, uiState.lessonMinutes, uiState.proName),
                    style = MaterialTheme.typography.bodyLarge,
                    color = FlexColors.grey700,
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Fully controlled by state: each keystroke goes through setNote, and the field
                // shows only what uiState.note comes back as.
                FlexTextField(
                    value = uiState.note,
                    onValueChange = viewModel::setNote,
                    modifier = Modifier.fillMaxWidth(),
                    label = "프로님께 남길 말 (선택)",
                    placeholder = "예: 드라이버를 집중해서 봐 주세요",
                    singleLine = false,
                    minLines = 2,
                )
                Spacer(modifier = Modifier.height(20.dp))
                // The button's loading look follows submitting; whether taps are ignored while
                // loading is up to FlexPrimaryButton.
                FlexPrimaryButton(
                    text = "신청하기",
                    onClick = viewModel::submit,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    loading = uiState.submitting,
                )
            }
        }
    }
}

/** Compact 보다 넓은 화면에서는 "내 예약" 과 예약 피커를 2단으로 배치. */
@Composable
private fun BookingBody(
    uiState: BookingTabState,
    onOpenBooking: (String) -> Unit,
    onSelectDate: (LocalDate) -> Unit,
    onExtend: () -> Unit,
    onPick: (Slot) -> Unit,
) {
    // Any width class other than Compact gets two columns. Weights 0.8 and 1.2 split the width
    // 40/60, with the row capped at 1100dp.
    if (rememberWindowWidthClass() != WindowWidthClass.Compact) {
        // The whole row scrolls as one, so both columns move together rather than scrolling on
        // their own.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .contentMaxWidth(1100.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
        ) {
            Column(
                modifier = Modifier.weight(0.8f),
                verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
            ) { MyBookings(uiState.mine, onOpenBooking) }
            Column(
                modifier = Modifier.weight(1.2f),
                verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
            ) { Picker(uiState, onSelectDate, onExtend, onPick) }
        }
    } else {
        // On compact widths the sections stack. Because MyBookings emits nothing for an empty
        // list, the picker then sits at the top.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
        ) {
            MyBookings(uiState.mine, onOpenBooking)
            Picker(uiState, onSelectDate, onExtend, onPick)
        }
    }
}

@Composable
private fun MyBookings(mine: List<Booking>, onOpenBooking: (String) -> Unit) {
    // With no bookings, neither the "내 예약" label nor its card is drawn.
    if (mine.isEmpty()) return
    SectionLabel("내 예약")
    FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
        // Each row opens its booking by id. The trailing text comes from the booking's minutes, so
        // 50 gives "50분 레슨".
        mine.forEach { booking ->
            BookingRow(
                booking,
                "${booking.minutes}분 레슨",
                { onOpenBooking(booking.id) },
            )
        }
    }
}

@Composable
private fun Picker(
    uiState: BookingTabState,
    onSelectDate: (LocalDate) -> Unit,
    onExtend: () -> Unit,
    onPick: (Slot) -> Unit,
) {
    SectionLabel("예약하기")

    // The banner only warns; the date strip and time chips below are still drawn and still
    // clickable.
    if (!uiState.accepting) {
        InfoBanner(
            text = "지금은 예약을 받지 않아요.",
            tone = BannerTone.Warning,
        )
    }

    // Date strip and slots share one card.
    FlexGroupCard(contentPadding = PaddingValues(vertical = 14.dp)) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys are the ISO strings from LocalDate.toString(), so dates must be unique; LazyRow
            // throws on duplicate keys. Stable keys keep existing chips in place when extendDates
            // appends dates.
            val dates = uiState.dates
            // PickerDayItem takes the full date list and returns a function of the item scope and
            // index, which is invoked right away for this item.
            items(count = dates.size, key = { dates[it].toString() }) { index -> PickerDayItem(dates, uiState, onSelectDate)(this, index) }
            // The extend item comes after all dates. Its key "more" cannot equal any ISO date
            // string, so keys stay unique.
            if (uiState.canExtend) {
                item(key = "more") {
                    // The fixed 72dp column centers the pill vertically within the strip.
                    Column(
                        modifier = Modifier.height(72.dp),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        FlexPillButton(
                            text = "2주 더",
                            onClick = onExtend,
                            style = FlexPillStyle.Grey,
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Selected-day label: the time chips below carry no date of their own.
        val slots = uiState.selectedSlots
        Text(
            text = SeoulTime.dayLabel(uiState.selectedDate),
            modifier = Modifier.padding(horizontal = FlexV3.cardPadding),
            style = FlexV3.cardLabel,
            color = FlexColors.grey700,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The order of these branches matters. An empty list while slotsLoading is set reads as
        // loading, not as "no free time". A non-empty list is drawn even during loading, so
        // earlier slots stay visible until they are replaced.
        when {
            slots.isEmpty() && uiState.slotsLoading -> CardNote("시간을 불러오고 있어요.")
            slots.isEmpty() -> CardNote("이날은 빈 시간이 없어요.")
            else -> FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = FlexV3.cardPadding),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips wrap onto new lines. Each tap sends its own slot to onPick, which the
                // screen wires to viewModel.pick.
                slots.forEach { slot ->
                    SlotChip(slot = slot, onClick = { onPick(slot) })
                }
            }
        }
        // A small bottom gap that adds to the card's 14dp vertical padding below the last chip or
        // note.
        Spacer(modifier = Modifier.height(4.dp))
    }
}
