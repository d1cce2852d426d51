/*
 * Immutable state for one booking's detail, starting out loading with no booking, failure or other
 * flags set.
 */
package com.velnerio.feature.lesson

import com.velnerio.core.ui.components.FlexFailure

/**
 * Change state with copy(); nothing here keeps the flags from being true together.
 */
data class BookingDetailState(
    val loading: Boolean = true,
    val booking: Booking? = null,
    val notFound: Boolean = false,
    val failure: FlexFailure? = null,
    val busy: Boolean = false,
    val tooLate: Boolean = false,
)
