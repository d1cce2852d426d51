package com.velnerio.feature.inventory.server

import com.velnerio.feature.inventory.model.InventoryCategory
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * An inventory record as it is exchanged during sync.
 */
@Serializable
data class WireRecord(
    val id: String,
    val date: String? = null,
    val category: String = InventoryCategory.DEFAULT.name,
    val totalAmount: Long? = null,
    val memo: String = "",
    val itemsText: String? = null,
    val lines: List<WireLine> = emptyList(),
    val photoId: String? = null,
    /** Photo metadata, carried as an untyped JSON object. */
    val regions: JsonObject? = null,
    val aiModel: String? = null,
    val aiRead: Boolean? = null,
    val rawAiJson: String? = null,
    val edited: Boolean = false,
    val needsReview: List<String> = emptyList(),
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val createdByName: String? = null,
    val version: Long = 1L,
    val seq: Long = 0L,
    val deleted: Boolean = false,
)
