/*
 * Contract for inventory storage. It exposes flows for records, stock, count and monthly totals,
 * and suspend calls that write records, scans and stock items. refresh has an empty default body,
 * so an implementation overrides it only when it has something to reload.
 */
package com.velnerio.feature.inventory.data

import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.InventoryTotals
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.UndoOutcome
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow

interface InventoryStore {
    fun observeRecords(): Flow<List<InventoryRecord>>
    fun observeStock(): Flow<List<StockItem>>
    fun observeCount(): Flow<Int>
    /**
     * Callers that omit zone get ZoneId.systemDefault() evaluated at the time of the call.
     */
    fun observeMonthTotals(month: YearMonth, zone: ZoneId = ZoneId.systemDefault()): Flow<InventoryTotals>

    suspend fun save(record: InventoryRecord): Long

    suspend fun saveAll(records: List<InventoryRecord>): List<Long>

    suspend fun delete(record: InventoryRecord)

    /** 되돌리기용으로, 저장한 기록 가운데 바뀌지 않은 것만 지웁니다. */
    suspend fun deleteUnchangedRecords(saved: List<InventoryRecord>): UndoOutcome

    suspend fun getRecord(id: Long): InventoryRecord?

    suspend fun discardScan(imagePath: String)
    suspend fun cleanupOrphanScans()

    /**
     * The result is a StockSaveResult rather than an exception, so callers must handle the
     * invalid, duplicate and not-found outcomes.
     */
    suspend fun saveStockItem(item: StockItem): StockSaveResult

    suspend fun deleteStockItem(id: Long): Boolean

    /** 전체 재고입니다. */
    suspend fun stock(): List<StockItem>

    /** 새로 고칩니다. 기본 구현은 아무것도 하지 않습니다. */
    suspend fun refresh() {}
}
