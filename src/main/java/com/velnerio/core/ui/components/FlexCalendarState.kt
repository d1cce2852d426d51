package com.velnerio.core.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import java.time.LocalDate
import java.time.YearMonth

// Holds the displayed [month] and current [selectedDate] straight in Compose snapshot state.
// The whole state can be saved and restored via [Saver].
class FlexCalendarState(
    initialMonth: YearMonth,
    initialSelectedDate: LocalDate? = null,
) {
    var month: YearMonth by mutableStateOf(initialMonth)

    var selectedDate: LocalDate? by mutableStateOf(initialSelectedDate)

    fun showMonth(month: YearMonth) {
        this.month = month
    }

    // With toggle, re-selecting the currently-selected date clears it.
    // The displayed month always follows a non-null date, including days from
    // adjacent months (e.g. selecting May 31 while April is displayed jumps to May).
    fun select(date: LocalDate?, toggle: Boolean = true) {
        // Without toggle, picking the same date keeps it selected. A null date clears the
        // selection and leaves the month unchanged.
        selectedDate = if (toggle && date != null && date == selectedDate) null else date
        if (date != null) {
            month = YearMonth.from(date)
        }
    }

    companion object {
        /**
         * Saves two strings, with an empty second entry meaning no selection. On restore, an
         * unparsable month falls back to the current month and an unparsable date to null.
         */
        val Saver: Saver<FlexCalendarState, Any> = listSaver(
            save = { listOf(it.month.toString(), it.selectedDate?.toString().orEmpty()) },
            restore = { saved ->
                FlexCalendarState(
                    initialMonth = runCatching { YearMonth.parse(saved[0] as String) }.getOrElse { YearMonth.now() },
                    initialSelectedDate = (saved.getOrNull(1) as String?)
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
                )
            },
        )
    }
}
