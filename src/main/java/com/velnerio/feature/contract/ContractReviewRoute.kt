/*
 * Serializable route for reviewing a contract image, where only imagePath has no default.
 */
package com.velnerio.feature.contract

import kotlinx.serialization.Serializable

@Serializable
data class ContractReviewRoute(
    val imagePath: String,
    val memberAnchorContractId: Long = -1L,
    val fromQuickAction: Boolean = false,
)
