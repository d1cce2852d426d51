/*
 * Serializable route for the contract home screen; every argument has a default, so it can be
 * built empty.
 */
package com.velnerio.feature.contract

import kotlinx.serialization.Serializable

@Serializable
data class ContractHomeRoute(
    val openContractId: Long = -1L,
    val openMemberAnchorId: Long = -1L,
    val query: String? = null,
    val tab: String? = null,
    val view: String? = null,
    val month: String? = null,
    val date: String? = null,
)
