package com.velnerio.core.ui.ids

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class RetryIdsTest {
    /** A retry of the same draft reuses its id; only the caller's own id clears it. */
    @Test
    fun retriesKeepTheIdUntilTheirOwnIdIsDone() {
        var n = 0
        val ids = RetryIds { "id${++n}" }

        val first = ids.idFor(listOf("hello"))
        assertEquals(first, ids.idFor(listOf("hello")))
        ids.done(savedId = "someone-else")
        assertEquals(first, ids.idFor(listOf("hello")))

        ids.done(savedId = first)
        assertNotEquals(first, ids.idFor(listOf("hello")))
        assertNotEquals(ids.idFor(listOf("hello")), ids.idFor(listOf("edited")))
    }
}
