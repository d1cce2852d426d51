package com.velnerio.feature.inventory.data

import com.velnerio.feature.inventory.model.InventoryRecord

/**
 * Salva (insere ou atualiza) um inventário completo mapeando os objetos de Domain pra Banco.
 * Itens sem nome são descartados.
 */
internal suspend fun saveInventoryRecord(record: InventoryRecord, repository: InventoryRepository): Long {
    val entity = record.toEntity()
    val itemEntities = record.items
        .filter { it.name.isNotBlank() }
        .mapIndexed { index, item -> item.toEntity(record.id, index) }
    // Id 0 means new: insert returns the generated id.
    return if (record.id == 0L) {
        repository.dao.insertWithItemsAndStock(entity, itemEntities, repository.clock())
    } else {
        repository.dao.updateWithItemsAndStock(entity, itemEntities, repository.clock())
        record.id
    }
}
