/*
 * Models one inventory line with a name, an optional quantity, and a unit defaulting to 개.
 */
package com.velnerio.feature.inventory.model

data class InventoryItem(
    val name: String,
    val quantity: Double?,
    val unit: String = DEFAULT_UNIT,
) {
    companion object {
        const val DEFAULT_UNIT = "개"
    }
}
