package com.velnerio.core.ui.time

import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class SeoulTimeTest {
    @Test
    fun epochMillisAreReadInSeoulTime() {
        // 2026-05-20T15:30Z is 2026-05-21 00:30 in Seoul (UTC+9), a Thursday.
        val millis = 1_779_291_000_000L
        assertEquals(LocalDate(2026, 5, 21), SeoulTime.date(millis))
        assertEquals("5월 21일(목) 오전 12:30", SeoulTime.dayAndTime(millis))
        assertEquals(LocalDate(2026, 5, 18), SeoulTime.weekStart(SeoulTime.date(millis)))
        assertEquals(millis, SeoulTime.at(LocalDate(2026, 5, 21), 0, 30))
    }
}
