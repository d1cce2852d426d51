/*
 * Storage interface for the inventory cache. It mirrors the DAO's record, stock and meta
 * operations and adds transaction and clear for upper layers. Meta is written as plain key and
 * value strings rather than a row object.
 */
package com.velnerio.feature.inventory.server

import kotlinx.coroutines.flow.Flow

/** 재고 캐시의 데이터 경계. 위쪽 계층(목록·재고 표시·큐)은 이 인터페이스만 본다. */
interface InventoryLocal {
    /**
     * The observe functions are not suspend, so callers can obtain the Flow outside a coroutine
     * and collect it later.
     */
    fun observeRecords(): Flow<List<CachedRecord>>
    fun observeStock(): Flow<List<CachedStock>>
    fun observeCount(): Flow<Int>
    fun observeUnsent(): Flow<Int>

    suspend fun records(): List<CachedRecord>
    suspend fun recordsInState(state: String): List<CachedRecord>
    suspend fun record(localId: Long): CachedRecord?
    suspend fun recordByServerId(serverId: String): CachedRecord?
    suspend fun insertRecord(record: CachedRecord): Long
    suspend fun updateRecord(record: CachedRecord)
    suspend fun deleteRecord(localId: Long)

    suspend fun stock(): List<CachedStock>
    suspend fun stockRow(localId: Long): CachedStock?
    suspend fun insertStock(row: CachedStock): Long
    suspend fun updateStock(row: CachedStock)
    suspend fun stockByServerId(serverId: String): CachedStock?
    suspend fun deleteStockByServerId(serverId: String)
    suspend fun deleteAllStock()

    /**
     * Returns null when nothing is stored under k.
     */
    suspend fun meta(k: String): String?
    suspend fun putMeta(k: String, v: String)

    /** 여러 쓰기를 한 단위로 묶어 커밋한다. */
    suspend fun <T> transaction(block: suspend () -> T): T

    suspend fun clear()
}
