package com.velnerio.core.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NormRectTest {
    /** Per-mille boxes from the AI come in any edge order; a box off the page is no region. */
    @Test
    fun fromPermilleOrdersEdgesAndRejectsOffPageBoxes() {
        assertEquals(NormRect(0.1f, 0.1f, 0.9f, 0.5f), NormRect.fromPermille(900, 100, 100, 500))
        assertNull(NormRect.fromPermille(1200, 100, 1500, 500))
        assertEquals(NormRect(0f, 0.05f, 0.2f, 0.25f), NormRect(0.05f, 0.1f, 0.15f, 0.2f).padded(0.05f))
    }
}
