/*
 * Bundles one inventory record entity with a list of inventory item entities.
 */
package com.velnerio.feature.inventory.data

data class RecordWithItems(
    val record: InventoryRecordEntity,
    val items: List<InventoryItemEntity>,
)
