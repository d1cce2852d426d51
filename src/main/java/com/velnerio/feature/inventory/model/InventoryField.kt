package com.velnerio.feature.inventory.model

import kotlinx.serialization.Serializable

/** The fillable fields that can be flagged as missing. */
@Serializable
enum class InventoryField(val label: String) {
    /**
     * label is the Korean field name. missing always lists fields in DATE, AMOUNT, ITEMS order.
     */
    DATE("날짜"),
    AMOUNT("금액"),
    ITEMS("품목"),
}
