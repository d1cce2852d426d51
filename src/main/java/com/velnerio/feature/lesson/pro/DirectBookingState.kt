/*
 * Holds the immutable state of a direct lesson booking: the current step, the member search with
 * its loading and failure, the chosen date and slot, and the submission result. Updates produce
 * new copies.
 */
package com.velnerio.feature.lesson.pro

import com.velnerio.core.ui.components.FlexFailure
import com.velnerio.feature.lesson.Booking
import com.velnerio.feature.lesson.BookingLogic
import com.velnerio.feature.lesson.MemberOption
import com.velnerio.feature.lesson.Slot
import com.velnerio.feature.lesson.Slots
import kotlinx.datetime.LocalDate

/**
 * Each list, loading flag and failure is kept separately for members and for slots.
 */
data class DirectBookingState(
    val step: DirectStep = DirectStep.Member,
    val query: String = "",
    val membersLoading: Boolean = true,
    val membersFailure: FlexFailure? = null,
    val members: List<MemberOption> = emptyList(),
    val member: MemberOption? = null,
    val dates: List<LocalDate> = emptyList(),
    val selectedDate: LocalDate = LocalDate(2000, 1, 1),
    val slotsLoading: Boolean = false,
    val slotsFailure: FlexFailure? = null,
    val slots: Slots? = null,
    val picked: Slot? = null,
    val submitting: Boolean = false,
    val problem: String? = null,
    val done: Booking? = null,
) {
    /**
     * Recomputed on every read rather than stored, so it always follows the current selectedDate
     * and slots. It keeps only entries whose isFree is true.
     */
    val daySlots: List<Slot>
        get() = BookingLogic.slotsOn(selectedDate, slots).filter(Slot::isFree)
}
