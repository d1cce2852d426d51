/*
 * Holds one decoded sync reply; every field has a default, so a reply that omits any key still
 * decodes.
 */
package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(
    val seq: Long = 0,
    val more: Boolean = false,
    val reset: Boolean = false,
    val records: List<WireRecord> = emptyList(),
    val stock: List<WireStock> = emptyList(),
    val categories: List<WireCategory> = emptyList(),
)
