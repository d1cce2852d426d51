package com.velnerio.feature.lesson

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 예약 한 건의 상세. 저장소의 예약으로 바로 그리고, 서버에서 그 예약이 든 범위를 다시 받아 갱신한다.
 * 회원은 취소를, 프로와 관리자는 수락·거절·취소·결과 표시를 한다([viewer]).
 */
class BookingDetailViewModel(
    private val api: LessonApi,
    private val store: BookingStore,
    private val bookingId: String,
    val viewer: BookingViewer,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    private val _state = MutableStateFlow(BookingDetailState(booking = store.get(bookingId)))
    val state: StateFlow<BookingDetailState> = _state.asStateFlow()

    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    private var refreshJob: Job? = null

    init { refresh() }

    /** 서버에서 다시 받는다. 저장소에 있으면 그 예약의 앞뒤 하루, 없으면 넓은 범위에서 찾는다. */
    fun refresh() {
        refreshJob = viewModelScope.launch {
            val known = _state.value.booking ?: store.get(bookingId)
            val now = nowMillis()
            val from = known?.let { it.startAt - DAY_MILLIS } ?: (now - 30 * DAY_MILLIS)
            val to = known?.let { it.endAt + DAY_MILLIS } ?: (now + 70 * DAY_MILLIS)
            val role = if (viewer == BookingViewer.Member) "member" else "pro"
            val proId = if (viewer == BookingViewer.Admin) known?.proId else null
            when (val result = api.bookings(role, from, to, proId)) {
                is ServerResult.Ok -> {
                    val found = result.value.firstOrNull { it.id == bookingId }
                    if (found != null) store.put(found)
                    _state.update {
                        it.copy(
                            loading = false, failure = null, booking = found ?: it.booking,
                            notFound = found == null && it.booking == null,
                            tooLate = found != null && BookingLogic.cancelState(found, now) == BookingLogic.CancelState.TooLate,
                        )
                    }
                }
                is ServerResult.Err -> _state.update {
                    // A booking already shown stays; only an empty screen shows the failure.
                    if (it.booking != null) it.copy(loading = false) else it.copy(loading = false, failure = result.error.toFailure())
                }
            }
        }
    }

    /** 프로·관리자 화면의 버튼들. */
    fun proActions(booking: Booking): ProActions {
        val now = nowMillis()
        val requested = booking.status == BookingStatus.REQUESTED
        val confirmed = booking.status == BookingStatus.CONFIRMED
        val marked = booking.status == BookingStatus.DONE || booking.status == BookingStatus.NO_SHOW
        return ProActions(
            canAccept = requested,
            canDecline = requested,
            canCancel = confirmed && booking.startAt > now,
            cancelNeedsReason = confirmed,
            canMark = confirmed && booking.startAt <= now,
            markFirst = BookingLogic.needsMark(booking, now),
            canSwitchMark = marked,
        )
    }

    fun accept() = act("수락했어요.") { api.accept(it.id, it.version) }

    fun decline(reason: String?) = act("거절했어요.") { api.decline(it.id, it.version, reason) }

    fun cancel(reason: String?) = act("취소했어요.") { api.cancel(it.id, it.version, reason) }

    /** 결과 표시: [BookingStatus.DONE] 또는 [BookingStatus.NO_SHOW]. */
    fun mark(result: String) = act("표시했어요.") { api.complete(it.id, it.version, result) }

    private fun act(done: String, call: suspend (Booking) -> ServerResult<Booking>) {
        val s = _state.value
        val booking = s.booking ?: return
        if (s.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            when (val result = call(booking)) {
                is ServerResult.Ok -> {
                    // A refresh still in flight read the booking before this change: it must not bring it back.
                    refreshJob?.cancel()
                    store.put(result.value)
                    _state.update { it.copy(busy = false, booking = result.value) }
                    _messages.trySend(done)
                }
                is ServerResult.Err -> {
                    _state.update { it.copy(busy = false) }
                    _messages.trySend(result.error.message)
                    // The copy here is stale: read it again.
                    if (result.error.isVersionConflict || result.error.reason == "bad_status") refresh()
                }
            }
        }
    }

    private companion object {
        const val DAY_MILLIS = 86_400_000L
    }
}
