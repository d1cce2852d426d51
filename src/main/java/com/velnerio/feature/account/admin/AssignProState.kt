package com.velnerio.feature.account.admin

import com.velnerio.core.ui.components.FlexFailure

/**
 * Screen state; loading starts true, saving marks a write in flight.
 */
data class AssignProState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val member: LinkMemberFull? = null,
    val pros: List<ProItem> = emptyList(),
    val saving: Boolean = false,
)
