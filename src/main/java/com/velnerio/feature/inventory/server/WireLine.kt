/*
 * Serializable stock line: name, qty and unit are required; lineId may be omitted.
 */
package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

@Serializable
data class WireLine(
    val lineId: String = "",
    val name: String,
    val qty: Double,
    val unit: String
)
