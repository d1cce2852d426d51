/*
 * Applies one sync page to the local cache: a reset first drops synced records and all stock, then
 * rows are upserted or deleted, stock applied, and the page's seq saved last.
 */
package com.velnerio.feature.inventory.server

/** Apply one sync page: optional reset, then upsert / delete rows + stock. */
class SyncPageBlock(
    private val page: SyncResponse,
    private val store: ServerInventoryStore,
) {
    suspend operator fun invoke() {
        if (page.reset) {
            store.local.records().filter { it.state == "synced" }
                .forEach { store.local.deleteRecord(it.localId) }
            store.local.deleteAllStock()
        }
        for (row in page.records) {
            if (row.deleted) {
                // Only synced copies are removed, so pending local rows survive a server delete.
                store.local.recordByServerId(row.id)
                    ?.takeIf { it.state == "synced" }
                    ?.let { store.local.deleteRecord(it.localId) }
            } else {
                store.upsertRecord(row)
            }
        }
        for (item in page.stock) store.applyStock(item)
        store.local.putMeta("seq", page.seq.toString())
    }
}
