/*
 * Wraps a list of trash inventory records; if the items field is missing, it decodes as an empty
 * list.
 */
package com.velnerio.feature.account.admin

import kotlinx.serialization.Serializable

@Serializable
data class TrashInventoryEnvelope(
    val items: List<TrashInventory> = emptyList(),
)
