package com.velnerio.core.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KoreanFormatTest {

    @Test
    fun parsesTypedAmountsWithManAndCheonUnits() {
        assertEquals(1_234_000L, KoreanFormat.parseAmount("1,234,000"))
        assertEquals(1_500_000L, KoreanFormat.parseAmount("150만"))
        assertEquals(20_300L, KoreanFormat.parseAmount("2만 300"))
        assertNull(KoreanFormat.parseAmount(" "))
    }

    @Test
    fun parsesDecimalManAndCheonMan() {
        assertEquals(25_000L, KoreanFormat.parseAmount("2.5만"))
        assertEquals(50_000_000L, KoreanFormat.parseAmount("5천만"))
        assertEquals(15_000L, KoreanFormat.parseAmount("1만5천"))
    }

    @Test
    fun formatsWonAndQuantities() {
        assertEquals("1,234,567원", KoreanFormat.won(1_234_567L))
        assertEquals("-", KoreanFormat.won(null))
        assertEquals("1.5", KoreanFormat.quantity(1.5))
    }
}
