/*
 * Serializable category record: only code is required, other fields fall back to defaults when
 * absent.
 */
package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

@Serializable
data class WireCategory(
    val code: String,
    val label: String = "",
    val description: String = "",
    val position: Int = 0
)
