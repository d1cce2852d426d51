package com.velnerio.feature.inventory.data

import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.StockStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mapeia a lista interna de Estoque pra Domain Model e já aplica a ordenação padrão
 */
internal class ObserveStockFlow(
    private val upstream: Flow<List<StockItemEntity>>,
) : Flow<List<StockItem>> {
    override suspend fun collect(collector: FlowCollector<List<StockItem>>) {
        upstream.collect { entities ->
            val domain = entities.map { it.toDomain() }
            // Sorting runs after mapping on every emission, so collectors never see upstream stock
            // order.
            collector.emit(StockStats.sort(domain))
        }
    }
}
