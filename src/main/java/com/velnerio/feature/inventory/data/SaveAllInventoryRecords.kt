package com.velnerio.feature.inventory.data

import com.velnerio.feature.inventory.model.InventoryRecord

/**
 * Salva todos os inventários em lote de uma só vez via DAO, sempre como novos registros (id zerado).
 * Caso a lista seja vazia, devolve uma lista vazia.
 */
internal suspend fun saveAllInventoryRecords(records: List<InventoryRecord>, repository: InventoryRepository): List<Long> {
    if (records.isEmpty()) return emptyList()
    val payloads = records.map { record ->
        val entity = record.toEntity().copy(id = 0L)
        val items = record.items
            .filter { it.name.isNotBlank() }
            .mapIndexed { index, item -> item.toEntity(0L, index) }
        entity to items
    }
    return repository.dao.insertAllWithItemsAndStock(payloads, repository.clock())
}
