/*
 * Serializable ProItem list wrapper; absent items decode as an empty list.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
data class ProItems(
    val items: List<ProItem> = emptyList(),
)
