/*
 * Serializable id-name pair; unlike ProItem, decoding succeeds even when id is absent.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
data class ProName(
    val id: String = "",
    val name: String = "",
)
