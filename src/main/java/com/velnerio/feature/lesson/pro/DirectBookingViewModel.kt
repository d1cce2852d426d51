/*
 * Runs a two-step screen where a pro books a lesson for a member: search for and choose a member,
 * then pick a date and time slot and submit. All screen data lives in one StateFlow, and each
 * public method replaces it through copy. Init builds a 14-day date strip around today's Seoul
 * date and runs a member search at once. Later query changes cancel and restart a debounced
 * search. Choosing a member moves to the Time step and fetches slots for the whole strip, and
 * submit gets its request key from bookIds for each slot-and-member pair.
 */
package com.velnerio.feature.lesson.pro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnerio.core.server.ServerResult
import com.velnerio.core.ui.ids.RetryIds
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.lesson.BookFailure
import com.velnerio.feature.lesson.BookingLogic
import com.velnerio.feature.lesson.LessonApi
import com.velnerio.feature.lesson.MemberOption
import com.velnerio.feature.lesson.Slot
import com.velnerio.feature.lesson.toFailure
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalDate

class DirectBookingViewModel(
    private val api: LessonApi,
    /** 가능한 시간을 조회할 프로의 id. */
    private val proId: String,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {

    // Only a successful booking calls done(key), so after a failure a retry of the same pair gets
    // the same key again.
    private val bookIds = RetryIds(newId)

    private val _state = MutableStateFlow(DirectBookingState())
    val state: StateFlow<DirectBookingState> = _state.asStateFlow()

    // Cancelling this job stops an older, slower search from writing its result after a newer
    // query's result.
    private var searchJob: Job? = null

    init {
        val today = SeoulTime.date(nowMillis())
        // The strip has DATE_COUNT days, and loadSlots uses its first and last dates as the
        // request range.
        _state.update { it.copy(dates = BookingLogic.dateStrip(today, DATE_COUNT), selectedDate = today) }
        // With no debounce, the first member list is requested as soon as the screen is built.
        searchMembers(debounceMillis = 0)
    }

    /** 검색어를 받는다 (디바운스). */
    fun setQuery(text: String) {
        _state.update { it.copy(query = text) }
        // Each keystroke restarts the 300 ms wait, so a request goes out only after typing pauses
        // for that long.
        searchMembers(debounceMillis = SEARCH_DELAY_MILLIS)
    }

    /** 회원 목록을 다시 당긴다. */
    fun retryMembers() = searchMembers(debounceMillis = 0)

    private fun searchMembers(debounceMillis: Long) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // delay is cancellable, so a cancel during the wait drops the search before any
            // loading state is set.
            if (debounceMillis > 0) delay(debounceMillis)
            _state.update { it.copy(membersLoading = true, membersFailure = null) }
            // The query is read after the wait, so the request uses the newest text and not the
            // text of the call that started it.
            when (val result = api.members(_state.value.query)) {
                is ServerResult.Ok -> _state.update {
                    it.copy(membersLoading = false, members = result.value)
                }
                is ServerResult.Err -> _state.update {
                    it.copy(membersLoading = false, membersFailure = result.error.toFailure())
                }
            }
        }
    }

    /** 회원을 고른다 — 예약 시간 단계로 넘어가며 슬롯을 불러온다. */
    fun chooseMember(member: MemberOption) {
        _state.update {
            // Clearing picked stops a slot chosen for an earlier member from being submitted for
            // this one.
            it.copy(step = DirectStep.Time, member = member, picked = null, problem = null)
        }
        loadSlots()
    }

    /** 회원 선택 단계로 돌아간다 — 고른 시간과 넘겨준 예약을 지운다. */
    fun back() {
        // Clearing done lets the screen leave a finished booking when the user goes back to the
        // member list.
        _state.update { it.copy(step = DirectStep.Member, picked = null, problem = null, done = null) }
    }

    /** 날짜 칸을 고른다. */
    fun selectDate(date: LocalDate) =
        _state.update { it.copy(selectedDate = date, picked = null, problem = null) }

    /** 시간 칸을 고른다. */
    fun pick(slot: Slot) = _state.update { it.copy(picked = slot, problem = null) }

    /** 가능한 시간을 다시 당긴다. */
    fun loadSlots() {
        viewModelScope.launch {
            // first() and last() throw on an empty list, and init fills dates before any caller
            // can reach this.
            val dates = _state.value.dates
            _state.update { it.copy(slotsLoading = true, slotsFailure = null) }
            // One request covers the whole strip for this pro, so selectDate can switch days
            // without fetching again.
            when (val result = api.slots(dates.first().toString(), dates.last().toString(), proId)) {
                is ServerResult.Ok -> _state.update {
                    it.copy(slotsLoading = false, slots = result.value)
                }
                is ServerResult.Err -> _state.update {
                    it.copy(slotsLoading = false, slotsFailure = result.error.toFailure())
                }
            }
        }
    }

    /**
     * 대상 회원으로 예약한다 — 같은 슬롯·회원에는 `bookIds`가 같은 키를 준다.
     * 성공했을 때만 `bookIds.done` 을 부른다. 실패하면 고른 슬롯을 비우고 안내를 남기며,
     * 슬롯이 닫히거나 채였으면([BookFailure.SlotClosed], [BookFailure.SlotTaken])
     * 가까운 빈 시간 안내를 덧붙이고 슬롯을 다시 불러온다.
     */
    fun submit() {
        val snapshot = _state.value
        // Without a member and a slot, or while a submit is pending, submit returns and does
        // nothing.
        val member = snapshot.member ?: return
        val slot = snapshot.picked ?: return
        if (snapshot.submitting) return
        // Setting submitting before the launch means a second tap already sees true and returns.
        _state.update { it.copy(submitting = true, problem = null) }
        viewModelScope.launch {
            val key = bookIds.idFor(listOf(slot.startAt, member.id))
            when (val result = api.bookForMember(key, slot.startAt, member.id)) {
                is ServerResult.Ok -> {
                    bookIds.done(key)
                    _state.update { it.copy(submitting = false, done = result.value) }
                }
                is ServerResult.Err -> when (val failure = BookingLogic.bookFailure(result.error)) {
                    is BookFailure.SlotClosed -> {
                        // listOfNotNull drops a null nearest-time text, so a message "A" with no
                        // nearest time becomes just "A".
                        _state.update {
                            it.copy(
                                picked = null,
                                submitting = false,
                                problem = listOfNotNull(
                                    failure.message,
                                    BookingLogic.nearestText(failure.nearest),
                                ).joinToString(" "),
                            )
                        }
                        // The slot is closed, so the grid is reloaded to show current
                        // availability.
                        loadSlots()
                    }
                    is BookFailure.SlotTaken -> {
                        _state.update {
                            it.copy(
                                picked = null,
                                submitting = false,
                                problem = listOfNotNull(
                                    failure.message,
                                    BookingLogic.nearestText(failure.nearest),
                                ).joinToString(" "),
                            )
                        }
                        loadSlots()
                    }
                    else -> _state.update {
                        // Other failures show only their message and keep the slots already
                        // loaded.
                        it.copy(picked = null, submitting = false, problem = failure.message)
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Number of days in the date strip, and so the span of each slot request.
         */
        const val DATE_COUNT = 14
        /**
         * Debounce in milliseconds between the last keystroke and the member search.
         */
        const val SEARCH_DELAY_MILLIS = 300L
    }
}
