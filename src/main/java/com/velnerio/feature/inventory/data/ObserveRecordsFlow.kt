package com.velnerio.feature.inventory.data

import com.velnerio.feature.inventory.model.InventoryRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Classe Flow interna que transforma reativamente os Entities (Entidade) de Banco devolvendo Modelo Domain de Inventário
 */
internal class ObserveRecordsFlow(
    private val upstream: Flow<List<RecordWithItems>>,
) : Flow<List<InventoryRecord>> {
    /**
     * Each upstream list is mapped and emitted once, keeping its order; an empty list emits an
     * empty list.
     */
    override suspend fun collect(collector: FlowCollector<List<InventoryRecord>>) {
        upstream.collect { entities ->
            collector.emit(entities.map { it.toDomain() })
        }
    }
}
