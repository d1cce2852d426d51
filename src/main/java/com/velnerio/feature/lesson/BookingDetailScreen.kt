/*
 * Shows one booking from BookingDetailViewModel, with different actions depending on the viewer. A
 * member gets a cancel button or a late-cancel warning, while pros and admins get the buttons
 * allowed by viewModel.proActions. State is re-read on resume and on a timed server refresh, and
 * view-model messages appear as snackbars. Confirmations and reason entry use bottom sheets chosen
 * by one saveable dialog value, drawn after the page. Every confirm clears that value before it
 * calls the view model.
 */
package com.velnerio.feature.lesson

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.EditTextSheet
import com.velnerio.core.ui.components.EmptyState
import com.velnerio.core.ui.components.FlexConfirmSheet
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPage
import com.velnerio.core.ui.components.FlexPageState
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSecondaryButton
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.navigation.OnServerRefresh
import com.velnerio.core.ui.navigation.SERVER_REFRESH_INTERVAL_MILLIS
import com.velnerio.core.ui.time.SeoulTime

/** 예약 상세. 보는 사람([BookingDetailViewModel.viewer])에 따라 회원 취소 또는 프로·관리자 처리 버튼을 보인다. */
@Composable
fun BookingDetailScreen(viewModel: BookingDetailViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // rememberSaveable keeps an open sheet across configuration changes. A null value means no
    // sheet is shown.
    var dialog by rememberSaveable { mutableStateOf<DetailDialog?>(null) }
    // Keyed on the view model, so collection starts once and restarts only if a different view
    // model is passed in.
    LaunchedEffect(viewModel) { viewModel.messages.collect(SnackbarMessageCollector(snackbar)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }
    // Unlike the plain OnServerRefresh calls elsewhere, this one passes
    // SERVER_REFRESH_INTERVAL_MILLIS, so the booking is re-read on that timer while the screen is
    // shown.
    OnServerRefresh(SERVER_REFRESH_INTERVAL_MILLIS) { viewModel.refresh() }

    FlexPage(title = "예약 상세", onBack = onBack, snackbarHostState = snackbar) {
        // The full-page loader shows only before any booking has arrived. Later refreshes keep the
        // existing content on screen.
        FlexPageState(
            loading = state.loading && state.booking == null,
            failure = state.failure,
            onRetry = BookingDetailRefresher(viewModel),
        ) {
            val booking = state.booking
            // Reached once loading is over with no failure and still no booking, which this screen
            // treats as a cancelled or hidden booking.
            if (booking == null) {
                EmptyState(title = "예약을 찾을 수 없어요", message = "취소되었거나 볼 수 없는 예약이에요.")
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    DetailCard(booking, viewModel.viewer)
                    // Any viewer other than Member goes to ProButtons.
                    if (viewModel.viewer == BookingViewer.Member) {
                        MemberActions(booking, state, onCancel = { dialog = DetailDialog.MemberCancel })
                    } else {
                        ProButtons(viewModel, booking, state.busy, onDialog = { dialog = it })
                    }
                }
            }
        }
    }

    // The sheets sit outside FlexPage and are keyed by dialog, so only one can be open at a time.
    when (dialog) {
        // The member's cancel sends a null reason. If the booking is gone, the sheet shows no time
        // line.
        DetailDialog.MemberCancel -> FlexConfirmSheet(
            title = "예약을 취소할까요?",
            message = state.booking?.let { SeoulTime.dayAndTime(it.startAt) },
            confirmText = "예약 취소",
            onConfirm = { dialog = null; viewModel.cancel(null) },
            onDismiss = { dialog = null },
            dismissText = "닫기",
            destructive = true,
        )
        DetailDialog.Decline -> EditTextSheet(
            title = "거절 사유가 있나요?",
            initialValue = "",
            onConfirm = { dialog = null; viewModel.decline(it) },
            onDismiss = { dialog = null },
            singleLine = false,
            placeholder = "예: 그날은 쉬어요 (비워도 돼요)",
            confirmText = "거절하기",
        )
        // The reason is required only when proActions says cancelNeedsReason for the current
        // booking. For example, a blank text is rejected with "사유를 적어 주세요." only in that case, and
        // with no booking nothing is required.
        DetailDialog.ProCancel -> EditTextSheet(
            title = "회원에게 알릴 취소 사유",
            initialValue = "",
            onConfirm = { dialog = null; viewModel.cancel(it) },
            onDismiss = { dialog = null },
            singleLine = false,
            confirmText = "예약 취소",
            validate = { text ->
                val needed = state.booking?.let { viewModel.proActions(it).cancelNeedsReason } ?: false
                if (needed && text.isBlank()) "사유를 적어 주세요." else null
            },
        )
        null -> Unit
    }
}

@Composable
private fun DetailCard(booking: Booking, viewer: BookingViewer) {
    // The counterpart row is flipped for the viewer: a member sees "<name> 프로", and anyone else
    // sees the member name, or "회원" if it is blank.
    val isMember = viewer == BookingViewer.Member
    FlexGroupCard(contentPadding = PaddingValues(vertical = 4.dp)) {
        BookingRow(booking = booking, subtitle = "${booking.minutes}분 레슨", onClick = null)
        FlexMenuRow(
            title = if (isMember) "프로" else "회원",
            onClick = null,
            trailingText = if (isMember) "${booking.proName} 프로" else booking.memberName.ifBlank { "회원" },
        )
        if (booking.note.isNotBlank()) FlexMenuRow(title = "남긴 말", onClick = null, subtitle = booking.note, subtitleMaxLines = 4)
        // The cancellation line and the hint note each appear only when BookingLogic returns
        // non-null text. memberHint is shown for every viewer, not only members.
        BookingLogic.cancelledByText(booking, isMember)?.let { FlexMenuRow(title = it, onClick = null) }
        BookingLogic.memberHint(booking)?.let { CardNote(it) }
    }
}

@Composable
private fun MemberActions(booking: Booking, state: BookingDetailState, onCancel: () -> Unit) {
    // tooLate is checked first, so a booking that is past the cancel window shows the warning
    // instead of the button. A booking that is not live shows neither.
    when {
        state.tooLate -> InfoBanner(text = BookingLogic.LATE_CANCEL_MESSAGE, tone = BannerTone.Warning)
        BookingStatus.isLive(booking.status) -> FlexSecondaryButton(
            text = "예약 취소",
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
        )
    }
}

@Composable
private fun ProButtons(viewModel: BookingDetailViewModel, booking: Booking, busy: Boolean, onDialog: (DetailDialog) -> Unit) {
    // Each button depends only on a flag from proActions, so several can appear together in this
    // order.
    val actions = viewModel.proActions(booking)
    val wide = Modifier.fillMaxWidth()
    // Accept shows a spinner while busy. The other buttons are disabled instead.
    if (actions.canAccept) FlexPrimaryButton(text = "수락", onClick = viewModel::accept, modifier = wide, loading = busy)
    if (actions.canDecline) FlexSecondaryButton(text = "거절", onClick = { onDialog(DetailDialog.Decline) }, modifier = wide, enabled = !busy)
    if (actions.canMark) {
        if (actions.markFirst) InfoBanner(text = "레슨이 끝났어요. 결과를 표시해 주세요.", tone = BannerTone.Info)
        FlexPrimaryButton(text = "완료로 표시", onClick = { viewModel.mark(BookingStatus.DONE) }, modifier = wide, loading = busy)
        FlexSecondaryButton(text = "안 옴으로 표시", onClick = { viewModel.mark(BookingStatus.NO_SHOW) }, modifier = wide, enabled = !busy)
    }
    if (actions.canSwitchMark) {
        // Offers the opposite outcome. For example, DONE gives "안 옴으로 바꾸기", which marks NO_SHOW,
        // and any other status gives "완료로 바꾸기", which marks DONE.
        val other = if (booking.status == BookingStatus.DONE) BookingStatus.NO_SHOW else BookingStatus.DONE
        val label = if (other == BookingStatus.DONE) "완료로 바꾸기" else "안 옴으로 바꾸기"
        FlexSecondaryButton(text = label, onClick = { viewModel.mark(other) }, modifier = wide, enabled = !busy)
    }
    if (actions.canCancel) FlexSecondaryButton(text = "예약 취소", onClick = { onDialog(DetailDialog.ProCancel) }, modifier = wide, enabled = !busy)
}
