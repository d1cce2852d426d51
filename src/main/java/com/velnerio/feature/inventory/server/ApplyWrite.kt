package com.velnerio.feature.inventory.server

/**
 * Reflects a `/records/write` response into the local store: the returned record, if any, and the
 * stock levels. This makes the write visible immediately.
 */
private suspend fun ServerInventoryStore.applyWrite(written: RecordWriteResponse) {
    // The record goes in first; a response without a record still applies its stock levels.
    written.record?.let { upsertRecord(it) }
    written.stock.forEach { applyStock(it) }
}
