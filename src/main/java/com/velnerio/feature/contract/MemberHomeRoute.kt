/*
 * Serializable route whose arguments pass field by field into a ContractHomeRoute; -1L marks an
 * absent id.
 */
package com.velnerio.feature.contract

import kotlinx.serialization.Serializable

@Serializable
data class MemberHomeRoute(
    val openMemberAnchorId: Long = -1L,
    val openContractId: Long = -1L,
    val query: String? = null,
) {
    internal fun toHomeArgs() = ContractHomeRoute(
        openContractId = openContractId,
        openMemberAnchorId = openMemberAnchorId,
        query = query,
    )
}
