/*
 * Sorts bookings that the view model says need a mark ahead of all others.
 */
package com.velnerio.feature.lesson.pro

import com.velnerio.feature.lesson.Booking

/** 표시가 필요한 예약을 먼저 오도록 정렬 */
private class NeedsMarkComparator(
    private val viewModel: ProScheduleViewModel,
) : Comparator<Booking> {
    /**
     * Ranks 0 for needing a mark and 1 otherwise, so two equal ranks compare as 0.
     */
    override fun compare(a: Booking, b: Booking): Int =
        compareValues(
            if (viewModel.needsMark(a)) 0 else 1,
            if (viewModel.needsMark(b)) 0 else 1,
        )
}
