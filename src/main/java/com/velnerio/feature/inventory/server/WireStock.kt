/*
 * Holds one inventory stock record in serializable form, keeping the category as an enum name
 * string.
 */
package com.velnerio.feature.inventory.server

import com.velnerio.feature.inventory.model.InventoryCategory
import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so decoding fills missing keys with those values.
 */
@Serializable
data class WireStock(
    val id: String,
    val category: String = InventoryCategory.DEFAULT.name,
    val name: String = "",
    val quantity: Double = 0.0,
    val unit: String = "개",
    val lastInDate: String? = null,
    val updatedAt: Long = 0L,
    val version: Long = 1L,
    val seq: Long = 0L,
    val deleted: Boolean = false,
)
