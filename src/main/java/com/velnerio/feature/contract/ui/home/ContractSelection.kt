package com.velnerio.feature.contract.ui.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the detail pane shows: a contract or a member, identified by id/key so the object can be
 * re-resolved against the repository.
 *
 * [Serializable] so the selection can be stored with the destination state and restored later.
 */
@Serializable
sealed interface ContractSelection {
    /**
     * The serial name "contract" is written as the type discriminator, so changing it stops stored
     * selections from restoring.
     */
    @Serializable
    @SerialName("contract")
    data class ContractSel(
        val contractId: Long,
        /** Visit to reopen for this contract. */
        val visit: Long,
        /** The member page this contract detail was opened from, if any. */
        val parent: MemberSel? = null,
    ) : ContractSelection

    /**
     * Likewise "member", which also appears when nested as a ContractSel parent.
     */
    @Serializable
    @SerialName("member")
    data class MemberSel(val key: String, val anchorId: Long) : ContractSelection
}
