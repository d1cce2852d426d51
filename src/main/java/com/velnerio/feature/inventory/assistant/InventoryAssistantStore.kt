package com.velnerio.feature.inventory.assistant

import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.UndoOutcome

/**
 * All record and stock access goes through these suspending calls.
 */
interface InventoryAssistantStore {
    suspend fun records(): List<InventoryRecord>
    suspend fun stock(): List<StockItem>

    /** 채팅으로 들어온 기록을 저장한다. 돌아온 것은 id 들. */
    suspend fun addRecords(records: List<InventoryRecord>): List<Long>

    /**
     * 저장했던 기록 [saved] 를 그 뒤로 바뀌지 않았을 때만 지운다. 결과는 [UndoOutcome] 으로 돌려준다.
     */
    suspend fun deleteIfUnchanged(saved: List<InventoryRecord>): UndoOutcome
}
