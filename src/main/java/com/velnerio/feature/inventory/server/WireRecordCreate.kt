/*
 * Holds one record's fields in a JSON form handled by kotlinx.serialization; only id and category
 * have no default and must appear in the input.
 */
package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Absent keys decode to the defaults below, and regions stays an untyped JsonObject, so its inner
 * shape is never checked here.
 */
@Serializable
data class WireRecordCreate(
    val id: String,
    val date: String? = null,
    val category: String,
    val totalAmount: Long? = null,
    val memo: String = "",
    val itemsText: String? = null,
    val lines: List<WireLine> = emptyList(),
    val photoId: String? = null,
    val regions: JsonObject? = null,
    val aiModel: String? = null,
    val rawAiJson: String? = null,
    val edited: Boolean = false,
    val needsReview: List<String> = emptyList(),
    val scanId: String? = null,
)
