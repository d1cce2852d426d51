/*
 * Draws the day chip for one index of the date list, reading that date's slots and the selected
 * date from the shared booking state.
 */
package com.velnerio.feature.lesson.member

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velnerio.feature.lesson.DayChip
import kotlinx.datetime.LocalDate

class PickerDayItem(
    private val items: List<LocalDate>,
    private val state: BookingTabState,
    private val onSelectDate: (LocalDate) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val date = items[index]
        // Slots are looked up by the date's string form; a date with no entry gives null, so its
        // chip is not dimmed and shows no dots.
        val slots = state.slotsByDate[date.toString()]
        // The dot count covers free slots and the member's own slots; for example, 2 free, 1 own
        // and 3 taken slots give 3 dots.
        DayChip(
            date = date,
            today = state.today,
            selected = date == state.selectedDate,
            onClick = { onSelectDate(date) },
            // A day with a slot list but no free slot left
            dimmed = slots != null && slots.none { it.isFree },
            dotCount = slots?.count { it.isFree || it.isMine } ?: 0,
        )
    }
}
