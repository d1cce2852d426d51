/*
 * Adapts an InventoryStore to InventoryAssistantStore by forwarding each call unchanged, except
 * that records are read as a one-time snapshot taken from the repository's record flow.
 */
package com.velnerio.feature.inventory.assistant

import com.velnerio.feature.inventory.data.InventoryStore
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.UndoOutcome
import kotlinx.coroutines.flow.first

/** [InventoryStore]를 [InventoryAssistantStore]로 감싼 어댑터. */
class RepositoryAssistantStore(
    private val repository: InventoryStore,
) : InventoryAssistantStore {

    /**
     * first() suspends until the flow emits once and then stops collecting, so changes made
     * afterwards are not seen.
     */
    override suspend fun records(): List<InventoryRecord> = repository.observeRecords().first()

    override suspend fun stock(): List<StockItem> = repository.stock()

    override suspend fun addRecords(records: List<InventoryRecord>): List<Long> =
        repository.saveAll(records)

    override suspend fun deleteIfUnchanged(saved: List<InventoryRecord>): UndoOutcome =
        repository.deleteUnchangedRecords(saved)
}
