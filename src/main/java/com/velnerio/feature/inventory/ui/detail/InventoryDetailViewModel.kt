package com.velnerio.feature.inventory.ui.detail

import com.velnerio.feature.inventory.model.InventoryItem
import com.velnerio.feature.inventory.model.InventoryRecord

/**
 * When [itemsText] still equals the record's own text, save the record's items;
 * when the text was edited, save the parse.
 */
fun itemsToSave(
    record: InventoryRecord,
    itemsText: String,
    parsed: List<InventoryItem>,
): List<InventoryItem> = if (itemsText == record.itemsText) record.items else parsed
