/*
 * Carries scan and assistant as optional strings, so decoded input may supply either, both or
 * neither, with absent ones left null.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
data class QualityPatch(
    val scan: String? = null,
    val assistant: String? = null,
)
