/*
 * Maps each cached stock list to StockItems and emits one list sorted by StockStats for every
 * upstream list.
 */
package com.velnerio.feature.inventory.server

import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.StockStats
import kotlinx.coroutines.flow.FlowCollector

/** 转换为领域对象后按 StockStats 的规则排序. */
class ServerInventoryStoreObserveStockCollector(
    private val collector: FlowCollector<List<StockItem>>,
) : FlowCollector<List<CachedStock>> {
    override suspend fun emit(value: List<CachedStock>) {
        // The sort runs on the whole mapped list at each emission, so it sees domain fields rather
        // than cached ones.
        collector.emit(StockStats.sort(value.map { it.toDomain() }))
    }
}
