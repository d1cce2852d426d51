/*
 * Holds one serializable row with optional text fields and a raw JSON quantity, which is read as a
 * number only when asked.
 */
package com.velnerio.feature.migration

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

@Serializable
data class ServerOnlyRow(
    val category: String? = null,
    val name: String? = null,
    val unit: String? = null,
    val quantity: JsonElement? = null,
) {
    /**
     * Quoted "12.5" and bare 12.5 both give 12.5. Objects, arrays, JSON null and non-numeric text
     * give null.
     */
    val quantityValue: Double?
        get() = (quantity as? JsonPrimitive)?.doubleOrNull
}
