/*
 * Serializable item record; decoding requires id, others fall back to defaults.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
data class ProItem(
    val id: String,
    val name: String = "",
    val memberCount: Int = 0,
    val accepting: Boolean = true,
)
