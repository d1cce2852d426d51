/*
 * Shows a two-step bottom sheet for booking a lesson on a member's behalf: first search and choose
 * a member, then pick a date and a free slot and submit. Everything drawn comes from the view
 * model's state, which is collected in a lifecycle-aware way, and every tap calls back into the
 * view model. The step field decides which half of the sheet appears. A finished booking arrives
 * as state.done, and the effect below passes it to onBooked.
 */
package com.velnerio.feature.lesson.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.velnerio.core.ui.components.BannerTone
import com.velnerio.core.ui.components.FlexBottomSheet
import com.velnerio.core.ui.components.FlexFailureView
import com.velnerio.core.ui.components.FlexGroupCard
import com.velnerio.core.ui.components.FlexMenuRow
import com.velnerio.core.ui.components.FlexPrimaryButton
import com.velnerio.core.ui.components.FlexSearchField
import com.velnerio.core.ui.components.FlexSheetDefaults
import com.velnerio.core.ui.components.FlexSkeletonCard
import com.velnerio.core.ui.components.FlexTextButton
import com.velnerio.core.ui.components.InfoBanner
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.feature.lesson.BookingLogic
import com.velnerio.feature.lesson.Booking
import com.velnerio.feature.lesson.CardNote
import com.velnerio.feature.lesson.DayChip
import com.velnerio.feature.lesson.SlotChip

/**
 * onClose is wired only to the sheet's dismiss request. onBooked receives the booking the view
 * model reports in state.done.
 */
@Composable
fun DirectBookingSheet(
    viewModel: DirectBookingViewModel,
    onClose: () -> Unit,
    onBooked: (Booking) -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on done, so onBooked runs once per new booking value and never for null. back() clears
    // done first, so the sheet opened again later starts fresh instead of closing on the old booking.
    LaunchedEffect(state.done) {
        state.done?.let {
            viewModel.back()
            onBooked(it)
        }
    }

    // On the slot step the title uses the chosen member's name. It falls back to an empty name
    // when member is null.
    val title = if (state.step == DirectStep.Member) {
        "누구의 예약인가요?"
    } else {
        "${state.member?.name.orEmpty()} 님 예약"
    }

    FlexBottomSheet(onDismissRequest = onClose, title = title) {
        // The content is capped at 560dp and scrolls, so a long member list or many slot rows stay
        // inside the sheet instead of growing it.
        Column(
            modifier = Modifier
                .padding(horizontal = FlexSheetDefaults.horizontalPadding)
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.step == DirectStep.Member) {
                FlexSearchField(
                    query = state.query,
                    onQueryChange = viewModel::setQuery,
                    placeholder = "이름이나 전화번호로 찾기",
                )
                // Branch order matters. A failure or the loading skeleton replaces the list only
                // when no members are held, so a failed or running refresh keeps earlier results
                // visible. The empty note shows only when neither applies.
                when {
                    state.membersFailure != null && state.members.isEmpty() ->
                        FlexFailureView(state.membersFailure!!, onRetry = viewModel::retryMembers)
                    state.membersLoading && state.members.isEmpty() ->
                        FlexSkeletonCard(rows = 3, showTitle = false)
                    state.members.isEmpty() -> CardNote("찾는 회원이 없어요.")
                    else -> FlexGroupCard(
                        contentPadding = PaddingValues(vertical = 2.dp),
                        containerColor = FlexColors.grey50,
                    ) {
                        // A null phone yields a null subtitle, so the row shows the name alone.
                        state.members.forEach { member ->
                            FlexMenuRow(
                                title = member.name,
                                onClick = { viewModel.chooseMember(member) },
                                subtitle = member.phone?.phoneText(),
                                showChevron = true,
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Dates are keyed by their string form so chips keep their identity when the
                    // list changes. The first date is passed as today, and first() throws on an
                    // empty list, so dates must be non-empty here.
                    items(state.dates, key = { it.toString() }) { date ->
                        val hasFree = BookingLogic.slotsOn(date, state.slots).any { it.isFree }
                        DayChip(
                            date = date,
                            today = state.dates.first(),
                            selected = date == state.selectedDate,
                            onClick = { viewModel.selectDate(date) },
                            dimmed = state.slots != null && !hasFree,
                            dotCount = if (hasFree) 1 else 0,
                        )
                    }
                }
                Text(
                    text = SeoulTime.dayLabel(state.selectedDate),
                    style = MaterialTheme.typography.titleSmall,
                    color = FlexColors.grey700,
                )
                when {
                    // Unlike the member step, a slot failure wins even when slots are already
                    // held. The skeleton appears only on a first load (slots null), so a reload
                    // keeps the old chips.
                    state.slotsFailure != null -> FlexFailureView(state.slotsFailure!!, onRetry = viewModel::loadSlots)
                    state.slotsLoading && state.slots == null -> FlexSkeletonCard(rows = 2, showTitle = false)
                    state.daySlots.isEmpty() -> CardNote("이날은 빈 시간이 없어요.")
                    else -> FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        state.daySlots.forEach { slot ->
                            val shown = if (state.picked == slot) slot.copy(state = "mine") else slot
                            SlotChip(
                                slot = shown,
                                onClick = { viewModel.pick(slot) },
                                freeText = "예약할 수 있어요",
                            )
                        }
                    }
                }
                // Any problem text from the view model shows as a warning just above the submit
                // button.
                state.problem?.let { InfoBanner(text = it, tone = BannerTone.Warning) }
                // Submitting stays disabled until a slot is picked and shows a spinner while the
                // request runs.
                FlexPrimaryButton(
                    text = "예약 넣기",
                    onClick = viewModel::submit,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.picked != null,
                    loading = state.submitting,
                )
                // back returns the sheet to the member step.
                FlexTextButton(
                    text = "회원 다시 고르기",
                    onClick = viewModel::back,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
            }
        }
    }
}

// Formats an 11-digit phone number as 3-4-4; other lengths are returned unchanged.
private fun String.phoneText(): String = when (length) {
    // For example, "12345678901" becomes "123-4567-8901".
    11 -> "${substring(0, 3)}-${substring(3, 7)}-${substring(7)}"
    else -> this
}
