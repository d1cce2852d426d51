/*
 * Serializable card record: kind and title are required, while subtitle, amount and date default
 * to null when absent.
 */
package com.velnerio.feature.assistant.server

import kotlinx.serialization.Serializable

@Serializable
data class WireCard(
    val kind: String,
    val title: String,
    val subtitle: String? = null,
    val amount: Long? = null,
    val date: String? = null,
)
