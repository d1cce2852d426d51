package com.velnerio.feature.lesson

import com.velnerio.core.ui.components.FlexFailure

/**
 * [ProHomeRepository]'s state. [busyId] is the id of the booking whose answer is in flight;
 * [message] holds the last answer failure.
 */
public data class ProHomeState(
    val loading: Boolean = true,
    /** Set only when a fetch fails while loading. */
    val failure: FlexFailure? = null,
    val home: ProHome = ProHome(),
    val busyId: String? = null,
    val message: String? = null,
)
