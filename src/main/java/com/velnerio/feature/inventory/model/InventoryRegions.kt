/*
 * Holds an optional NormRect for each of the date, amount and items fields, and lets callers read
 * or replace one by InventoryField without branching per field.
 */
package com.velnerio.feature.inventory.model

import com.velnerio.core.common.NormRect
import kotlinx.serialization.Serializable

/**
 * Regions for the three scanned fields: date, amount, items.
 */
@Serializable
data class InventoryRegions(
    val date: NormRect? = null,
    val amount: NormRect? = null,
    val items: NormRect? = null,
) {
    /**
     * Returns null when that field has no region set.
     */
    fun get(field: InventoryField): NormRect? = when (field) {
        InventoryField.DATE -> date
        InventoryField.AMOUNT -> amount
        InventoryField.ITEMS -> items
    }

    /**
     * Builds a copy with only that field changed and leaves this instance as it was; passing null
     * clears the field's region.
     */
    fun with(field: InventoryField, rect: NormRect?): InventoryRegions = when (field) {
        InventoryField.DATE -> copy(date = rect)
        InventoryField.AMOUNT -> copy(amount = rect)
        InventoryField.ITEMS -> copy(items = rect)
    }
}
