/*
 * Exposes domain record lists: each collect subscribes to upstream and routes every list through a
 * records collector that shares this store.
 */
package com.velnerio.feature.inventory.server

import com.velnerio.feature.inventory.model.InventoryRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerInventoryStoreObserveRecordsFlow(
    private val upstream: Flow<List<CachedRecord>>,
    private val store: ServerInventoryStore,
) : Flow<List<InventoryRecord>> {
    /**
     * Each active collection has its own upstream subscription, so the shared store gets
     * rememberIds calls from every collector.
     */
    override suspend fun collect(collector: FlowCollector<List<InventoryRecord>>) {
        upstream.collect(ServerInventoryStoreObserveRecordsCollector(collector, store))
    }
}
