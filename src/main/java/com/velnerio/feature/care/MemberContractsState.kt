/*
 * Screen state for one member's contract list; it starts in loading until the first result
 * replaces it.
 */
package com.velnerio.feature.care

import com.velnerio.core.ui.components.FlexFailure

data class MemberContractsState(
    val loading: Boolean = true,
    val failure: FlexFailure? = null,
    val items: List<ContractBrief> = emptyList(),
)
