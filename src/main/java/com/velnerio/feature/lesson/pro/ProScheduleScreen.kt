/*
 * Renders a pro's lesson schedule: pending requests that can be accepted or declined, a week
 * navigator with date chips, and the bookings for the selected day. ProScheduleScreen collects one
 * state snapshot from the view model and passes it to RequestRow, WeekStrip and DayList. Those
 * only read the snapshot and send taps back as view model calls such as accept, moveWeek,
 * selectDate and markDone. Two flags, declineId and addingDirect, live only in this screen and
 * decide whether the decline sheet or the direct-booking dialog is drawn after the page.
 */
package com.velnerio.feature.lesson.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnerio.core.ui.components.EditTextSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexIconButton
import com.velnerio.core.ui.components.FlexPageState
import com.velnerio.core.ui.components.FlexPillButton
import com.velnerio.core.ui.components.FlexPillStyle
import com.velnerio.core.ui.components.FlexRefreshBox
import com.velnerio.core.ui.components.FlexTabPage
import com.velnerio.core.ui.components.contentMaxWidth
import com.velnerio.core.ui.navigation.OnServerRefresh
import com.velnerio.core.ui.navigation.SERVER_REFRESH_INTERVAL_MILLIS
import com.velnerio.core.ui.navigation.OnTabReselect
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.lesson.Booking
import com.velnerio.feature.lesson.BookingRow
import com.velnerio.feature.lesson.CardNote
import com.velnerio.feature.lesson.DayChip
import com.velnerio.feature.lesson.SectionLabel

/**
 * 프로의 레슨 일정 화면 — 새 신청 카드, 주 단위 날짜 칩, 선택한 날의 레슨 목록.
 * 작업 결과는 [ProScheduleViewModel.messages] 스낵바로 알린다.
 */
@Composable
fun ProScheduleScreen(
  viewModel: ProScheduleViewModel,
  title: String,
  onOpenBooking: (String) -> Unit,
  onOpenSettings: () -> Unit,
  /** 직접 예약 추가 다이얼로그. 호출자가 채워 넘긴다. */
  directBooking: @Composable (onDismiss: () -> Unit, onSaved: (Booking) -> Unit) -> Unit,
  modifier: Modifier = Modifier,
  onBack: (() -> Unit)? = null,
  /** false면 직접 예약 추가 버튼을 숨긴다. */
  canAddDirect: Boolean = true,
) {
  // Collection runs only while the lifecycle is at least STARTED. Each new snapshot recomposes the
  // screen, and the snapshot is what the helper composables receive.
  val uiState by viewModel.state.collectAsStateWithLifecycle()
  val snackbarHostState = remember { SnackbarHostState() }
  // Holds only the request id so rememberSaveable can keep it across configuration changes. The
  // Booking is looked up again from the current requests each time the sheet is drawn.
  var declineId by rememberSaveable { mutableStateOf<String?>(null) }
  var addingDirect by rememberSaveable { mutableStateOf(false) }

  // 뷰모델 메시지를 스낵바로 보여 준다.
  LaunchedEffect(viewModel) { viewModel.messages.collect { snackbarHostState.showSnackbar(it) } }
  // 화면으로 돌아올 때마다 갱신.
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }
  // Along with the ON_RESUME effect above and pull-to-refresh below, this is a third path that
  // calls viewModel.refresh().
  OnServerRefresh(SERVER_REFRESH_INTERVAL_MILLIS) { viewModel.refresh() }
  // 탭 재탭(= 맨 위로) 신호를 받으면 스크롤을 처음으로 올린다.
  val listState = rememberScrollState()
  // listState is the same object the Column below scrolls with, so this returns that Column to its
  // top.
  OnTabReselect { listState.animateScrollTo(0) }

  FlexTabPage(
    title = title,
    snackbarHostState = snackbarHostState,
    modifier = modifier,
    onBack = onBack,
    actions = {
      if (canAddDirect) {
        // Only sets the flag. The dialog itself is composed at the end of ProScheduleScreen,
        // outside the page.
        FlexIconButton(Icons.Rounded.Add, "직접 예약 넣기", onClick = { addingDirect = true })
      }
      FlexIconButton(Icons.Rounded.Settings, "레슨 설정", onClick = onOpenSettings)
    },
  ) { inner ->
    FlexPageState(
      loading = uiState.loading,
      failure = uiState.failure,
      onRetry = viewModel::retry,
      modifier = Modifier.fillMaxSize().padding(inner).padding(horizontal = FlexV3.screenGutter),
    ) {
      // refreshing is a separate flag from loading, so the list stays in place while the
      // pull-to-refresh indicator shows.
      FlexRefreshBox(
        refreshing = uiState.refreshing,
        onRefresh = viewModel::refresh,
        modifier = Modifier.fillMaxSize(),
      ) {
        // Padding comes after verticalScroll, so the 24.dp sits inside the scrolled content and
        // appears below the last card. contentMaxWidth caps the column on wide screens.
        Column(
          modifier = Modifier
            .fillMaxSize()
            .contentMaxWidth(900.dp)
            .verticalScroll(listState)
            .padding(bottom = 24.dp),
          verticalArrangement = Arrangement.spacedBy(FlexV3.cardGap),
        ) {
          // 새 신청 — 프로가 수락해야 확정되는 요청. 맨 위, 액션 카드.
          if (uiState.requests.isNotEmpty()) {
            // The count reflects the list size. With three requests it reads "새 신청 3건", and the
            // whole section is hidden when the list is empty.
            SectionLabel(text = "새 신청 ${uiState.requests.size}건")
            FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
              // busy is true only for the row whose id equals busyId, so the other requests keep
              // their buttons enabled.
              uiState.requests.forEach { r ->
                RequestRow(
                  r,
                  busy = uiState.busyId == r.id,
                  onOpen = { onOpenBooking(r.id) },
                  onAccept = { viewModel.accept(r) },
                  onDecline = { declineId = r.id },
                )
              }
            }
          }

          WeekStrip(uiState, viewModel)
          DayList(uiState, viewModel, onOpenBooking)
        }
      }
    }
  }

  // 신청 거절 사유 시트.
  declineId?.let { id ->
    val target = uiState.requests.firstOrNull { it.id == id }
    // If the request is gone from state, for example after a refresh, the sheet would have nothing
    // to decline. Clearing the id during composition triggers one more recomposition that skips
    // this block.
    if (target == null) {
      declineId = null
    } else {
      // The reason may be submitted blank because there is no validate. The id is cleared before
      // decline so the sheet closes whether or not the call succeeds.
      EditTextSheet(
        title = "거절 사유가 있나요?",
        initialValue = "",
        onConfirm = { reason ->
          declineId = null
          viewModel.decline(target, reason)
        },
        onDismiss = { declineId = null },
        singleLine = false,
        placeholder = "예: 그날은 쉬어요 (비워도 돼요)",
        minLines = 2,
        confirmText = "거절하기",
      )
    }
  }

  // 직접 예약 추가 — 호출자가 만든 예약을 저장 콜백으로 받는다.
  if (addingDirect) {
    // Both callbacks clear addingDirect. onDismiss is the first argument and onSaved is the
    // second, matching the order of the parameter type.
    directBooking(
      { addingDirect = false },
      { created ->
        addingDirect = false
        // The view model receives the created booking directly. The dialog's result therefore
        // reaches state without a separate refresh call from this screen.
        viewModel.onBookingAdded(created)
      },
    )
  }
}

/** 새 신청 한 건 — 탭하면 예약 상세, 수락/거절은 별도 버튼. */
@Composable
private fun RequestRow(
  booking: Booking,
  busy: Boolean,
  onOpen: () -> Unit,
  onAccept: () -> Unit,
  onDecline: () -> Unit,
) {
  Column {
    // Subtitle falls back to "회원" when memberName is blank and appends " · note" only for a
    // non-blank note. With a blank name and note "첫 레슨", it becomes "회원 · 첫 레슨".
    BookingRow(
      booking = booking,
      subtitle = booking.memberName.ifBlank { "회원" } + (booking.note?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()),
      onClick = onOpen,
      trailing = {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
          // Both buttons use the same busy flag, so neither accept nor decline can be tapped for
          // this request while busy is true.
          FlexPillButton("거절", onDecline, style = FlexPillStyle.Grey, enabled = !busy)
          FlexPillButton("수락", onAccept, style = FlexPillStyle.Solid, enabled = !busy)
        }
      },
    )
  }
}

/** 주 탐색 + 7일 날짜 칩. */
@Composable
private fun WeekStrip(state: ProScheduleState, model: ProScheduleViewModel) {
  val today = state.today
  FlexGroupCard(contentPadding = PaddingValues(vertical = 12.dp)) {
    // 주 탐색 줄.
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      FlexIconButton(Icons.Rounded.ChevronLeft, "지난주", onClick = { model.moveWeek(-1) })
      // first() and last() throw on an empty list, so weekDays must always hold at least one day.
      val weekFirst = state.weekDays.first()
      val weekLast = state.weekDays.last()
      // Only month numbers are compared. A week from 3월 2일 to 3월 8일 reads "3월 2일 ~ 8일", while a
      // week that crosses into April uses SeoulTime.shortDate for both ends.
      val label = if (weekFirst.monthNumber == weekLast.monthNumber) "${weekFirst.monthNumber}월 ${weekFirst.dayOfMonth}일 ~ ${weekLast.dayOfMonth}일"
      else "${SeoulTime.shortDate(weekFirst)} ~ ${SeoulTime.shortDate(weekLast)}"
      Text(
        text = label,
        modifier = Modifier.weight(1f),
        textAlign = TextAlign.Center,
        style = FlexV3.cardLabel,
        color = FlexColors.grey800,
      )
      // The shortcut depends on selectedDate, not on which week is shown, so it disappears once
      // today is selected.
      if (state.selectedDate != today) {
        FlexPillButton("오늘", onClick = model::goToday, style = FlexPillStyle.Grey)
        Spacer(Modifier.width(4.dp))
      }
      FlexIconButton(Icons.Rounded.ChevronRight, "다음 주", onClick = { model.moveWeek(1) })
    }
    Spacer(Modifier.height(8.dp))
    // 7일 날짜 칩 — 날마다 [ProScheduleState.liveCount] 배지.
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Each chip gets weight(1f), so the days split the row width equally. dotCount comes from
      // state.liveCount for that date.
      state.weekDays.forEach { day ->
        DayChip(
          date = day,
          today = today,
          selected = day == state.selectedDate,
          dotCount = state.liveCount(day),
          modifier = Modifier.weight(1f),
          onClick = { model.selectDate(day) },
          fixedWidth = false,
        )
      }
    }
  }
}

/** 선택한 날의 레슨 목록(그룹 카드). */
@Composable
private fun DayList(state: ProScheduleState, model: ProScheduleViewModel, onOpenBooking: (String) -> Unit) {
  SectionLabel(text = SeoulTime.dayLabel(state.selectedDate))
  val items = state.dayBookings
  if (items.isEmpty()) {
    FlexGroupCard {
      // Wording depends on whether the selected date is today. When the list is empty, the early
      // return also skips the requested-status hint below.
      CardNote(if (state.selectedDate == state.today) "오늘은 레슨이 없어요." else "이날은 레슨이 없어요.")
    }
    return
  }
  FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
    // 뷰모델이 정하는 순서로 정렬한다.
    items.sortedBy { model.sortKey(it) }.forEach { item ->
      val markSomeone = model.needsMark(item)
      // Builds the same subtitle as RequestRow: a blank name becomes "회원", and a non-blank note is
      // appended after " · ".
      val who = item.memberName.ifBlank { "회원" } + (item.note?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty())
      if (markSomeone) {
        // Only bookings for which model.needsMark returns true get the button. It is disabled
        // while busyId equals this booking's id.
        BookingRow(
          booking = item,
          subtitle = who,
          onClick = { onOpenBooking(item.id) },
          trailing = {
            FlexPillButton(
              text = "완료로 표시",
              style = FlexPillStyle.Blue,
              enabled = state.busyId != item.id,
              onClick = { model.markDone(item) },
            )
          },
        )
      } else {
        // Without a trailing action, the row only opens the booking detail.
        BookingRow(booking = item, subtitle = who, onClick = { onOpenBooking(item.id) })
      }
    }
  }
  // Status is matched as the literal string "requested". The hint appears when the day contains
  // unconfirmed requests, which are confirmed from the section at the top.
  if (items.any { it.status == "requested" }) {
    // The page already insets by screenGutter, so subtracting it leaves a net inset of textGutter
    // from the screen edge.
    Text(
      text = "새 신청에서 수락하면 확정돼요.",
      modifier = Modifier.padding(horizontal = FlexV3.textGutter - FlexV3.screenGutter),
      style = MaterialTheme.typography.bodyMedium,
      color = FlexColors.grey500,
    )
  }
}
