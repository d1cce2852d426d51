/*
 * Each collect subscribes to upstream and emits sorted domain stock lists through a new stock
 * collector, keeping only the upstream reference.
 */
package com.velnerio.feature.inventory.server

import com.velnerio.feature.inventory.model.StockItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerInventoryStoreObserveStockFlow(
    private val upstream: Flow<List<CachedStock>>,
) : Flow<List<StockItem>> {
    override suspend fun collect(collector: FlowCollector<List<StockItem>>) {
        // Each downstream collector gets its own wrapping collector, so separate collections share
        // no collector instance.
        upstream.collect(ServerInventoryStoreObserveStockCollector(collector))
    }
}
