package com.velnerio.feature.migration

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * One entry of an import comparison, kept as a flat data class. `what` names
 * the kind of difference and the optional columns carry its details.
 * The phone, server and quantity values are raw JSON; the `*Value` accessors
 * read them as numbers when they are primitives.
 */
@Serializable
data class ImportDiff(
    val what: String = "",
    val category: String? = null,
    val name: String? = null,
    val unit: String? = null,
    val key: String? = null,
    val method: String? = null,
    val nameKey: String? = null,
    val field: String? = null,
    val phone: JsonElement? = null,
    val server: JsonElement? = null,
    val quantity: JsonElement? = null,
    val phoneLastInDate: String? = null,
    val rebuiltLastInDate: String? = null,
) {
    /**
     * Objects and arrays give null at the safe cast, and JsonNull or non-numeric text gives null
     * from doubleOrNull. Quoted numbers still parse, so "2.5" reads as 2.5.
     */
    val quantityValue: Double? get() = (quantity as? JsonPrimitive)?.doubleOrNull
    /**
     * A null result does not tell a missing value apart from an unreadable one.
     */
    val phoneValue: Double? get() = (phone as? JsonPrimitive)?.doubleOrNull
    val serverValue: Double? get() = (server as? JsonPrimitive)?.doubleOrNull
}
