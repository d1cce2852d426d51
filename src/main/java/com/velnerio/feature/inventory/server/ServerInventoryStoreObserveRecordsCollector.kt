/*
 * Passes each cached record list through, first handing it to the store's rememberIds, then
 * emitting the list mapped to domain records.
 */
package com.velnerio.feature.inventory.server

import com.velnerio.feature.inventory.model.InventoryRecord
import kotlinx.coroutines.flow.FlowCollector

/** 先让 store 记住本批记录的 id, 再转换为领域对象下发. */
class ServerInventoryStoreObserveRecordsCollector(
    private val collector: FlowCollector<List<InventoryRecord>>,
    private val store: ServerInventoryStore,
) : FlowCollector<List<CachedRecord>> {
    override suspend fun emit(value: List<CachedRecord>) {
        // rememberIds runs before downstream receives the list, so the store has seen this batch
        // before any code reacting to the emission runs.
        store.rememberIds(value)
        collector.emit(value.map { it.toDomain() })
    }
}
