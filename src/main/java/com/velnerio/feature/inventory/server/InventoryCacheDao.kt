package com.velnerio.feature.inventory.server

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** 재고 업무 캐시(Room)의 접근 계약. 큐·캐시 전부 여기를 경유한다. */
@Dao
abstract class InventoryCacheDao {

    /* ------------------------------------------------------------ 기록 */

    @Insert
    abstract suspend fun insertRecord(record: CachedRecord): Long

    /**
     * Matches the row by its primary key localId, so the passed record must carry the localId that
     * insertRecord returned.
     */
    @Update
    abstract suspend fun updateRecord(record: CachedRecord)

    @Query("SELECT * FROM cache_records WHERE localId = :localId")
    abstract suspend fun record(localId: Long): CachedRecord?

    @Query("SELECT * FROM cache_records WHERE serverId = :serverId")
    abstract suspend fun recordByServerId(serverId: String): CachedRecord?

    /** 큐 처리 순서: seq 오름차순(seq=0인 미확정 기록은 맨 뒤) → 그 안에서 localId(만든 순). */
    @Query(
        "SELECT * FROM cache_records"
            + " ORDER BY CASE WHEN seq = 0 THEN 1 ELSE 0 END, seq ASC, localId ASC"
    )
    /**
     * Example with (seq, localId) rows (0,5), (2,7), (2,4), (1,9): the CASE puts seq=0 last, then
     * seq ascending with localId breaking ties, giving 9, 4, 7, 5.
     */
    abstract suspend fun records(): List<CachedRecord>

    /**
     * Without the CASE, seq=0 rows come first here. The state match is exact, not NOCASE.
     */
    @Query("SELECT * FROM cache_records WHERE state = :state ORDER BY seq ASC, localId ASC")
    abstract suspend fun recordsInState(state: String): List<CachedRecord>

    /**
     * Deleting a localId that does not exist changes nothing.
     */
    @Query("DELETE FROM cache_records WHERE localId = :localId")
    abstract suspend fun deleteRecord(localId: Long)

    /** 동기화된 기록만 지우고, 큐잉된 것(outboxAt>0)은 남긴다. */
    @Query("DELETE FROM cache_records WHERE outboxAt = 0 AND state = 'SYNCED' COLLATE NOCASE")
    abstract suspend fun deleteSyncedRecords()

    /**
     * Newest first for display, so seq=0 rows appear last, the opposite of their place in
     * records().
     */
    @Query("SELECT * FROM cache_records ORDER BY seq DESC, localId DESC")
    abstract fun observeRecords(): Flow<List<CachedRecord>>

    /**
     * Counts rows whose state is PENDING or FAILED in any letter case.
     */
    @Query("SELECT COUNT(*) FROM cache_records WHERE state COLLATE NOCASE IN ('PENDING', 'FAILED')")
    abstract fun observeUnsent(): Flow<Int>

    /**
     * Skips rows with no image. A path shared by several rows is returned once per row.
     */
    @Query("SELECT localImagePath FROM cache_records WHERE localImagePath IS NOT NULL")
    abstract suspend fun localImagePaths(): List<String>

    @Query("SELECT COUNT(*) FROM cache_records")
    abstract fun observeCount(): Flow<Int>

    /* ------------------------------------------------------------ 재고 */

    @Insert
    abstract suspend fun insertStock(row: CachedStock): Long

    @Update
    abstract suspend fun updateStock(row: CachedStock)

    @Query("SELECT * FROM cache_stock WHERE localId = :localId")
    abstract suspend fun stockRow(localId: Long): CachedStock?

    @Query("SELECT * FROM cache_stock WHERE serverId = :serverId")
    abstract suspend fun stockByServerId(serverId: String): CachedStock?

    @Query("DELETE FROM cache_stock WHERE serverId = :serverId")
    abstract suspend fun deleteStockByServerId(serverId: String)

    /**
     * Sorted by category, then nameKey within a category, the same order stock() uses.
     */
    @Query("SELECT * FROM cache_stock ORDER BY category, nameKey")
    abstract fun observeStock(): Flow<List<CachedStock>>

    @Query("SELECT * FROM cache_stock ORDER BY category, nameKey")
    abstract suspend fun stock(): List<CachedStock>

    @Query("DELETE FROM cache_stock")
    abstract suspend fun deleteAllStock()

    /**
     * Unlike deleteSyncedRecords, this also removes queued and unsent rows.
     */
    @Query("DELETE FROM cache_records")
    abstract suspend fun deleteAllRecords()

    /* ------------------------------------------------------------ 메타 */

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun putMeta(meta: CacheMeta)

    /**
     * Returns null when no row has key k.
     */
    @Query("SELECT v FROM cache_meta WHERE k = :k")
    abstract suspend fun meta(k: String): String?

    @Query("DELETE FROM cache_meta")
    abstract suspend fun deleteMeta()

    /**
     * Keys for the meta and putMeta methods. putMeta replaces any existing value under the same
     * key.
     */
    companion object {
        const val META_USER = "user"
        const val META_SEQ = "seq"
    }
}
