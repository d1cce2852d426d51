/*
 * Reads and writes inventory records, their line items and the stock rows tied to records through
 * stock_links, all through Room. Plain reads and writes are abstract queries, and the open
 * @Transaction methods combine them so a record, its items and the stock rows it affects change in
 * one transaction. Every path that changes stock reads the record's old links first, then passes
 * them with the new source to syncStock, which applies StockBook.plan's deletes, upserts and
 * links. Links are detached from a stock row before that row is deleted.
 */
package com.velnerio.feature.inventory.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.velnerio.feature.inventory.model.AddUndo
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.StockBook
import com.velnerio.feature.inventory.model.StockLink
import com.velnerio.feature.inventory.model.StockSource
import com.velnerio.feature.inventory.model.UndoOutcome
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

@Dao
abstract class InventoryDao {

    /**
     * Dated records match the inclusive date range. Undated records fall back to createdAt in a
     * half-open millisecond window, so endMillisExclusive 86400000 matches up to 86399999.
     * COALESCE makes the sum 0.0, not null, when no row matches.
     */
    @Query("""
        SELECT COUNT(*) AS recordCount, COALESCE(SUM(totalAmount), 0.0) AS amountSum
        FROM inventory_records
        WHERE (date BETWEEN :start AND :end)
           OR (date IS NULL AND createdAt BETWEEN :startMillis AND :endMillisExclusive - 1)
    """)
    abstract fun observeTotals(
        start: LocalDate,
        end: LocalDate,
        startMillis: Long,
        endMillisExclusive: Long
    ): Flow<CountAndTotal>

    @Query("SELECT COUNT(*) FROM inventory_records")
    abstract fun observeCount(): Flow<Int>

    /**
     * date(createdAt / 1000, 'unixepoch') turns milliseconds into the same 'YYYY-MM-DD' text that
     * dates are stored as (172800000 → '1970-01-03'), so undated records sort by day among dated
     * ones. Rows with the same key show the higher id first.
     */
    @Transaction
    @Query("SELECT * FROM inventory_records ORDER BY COALESCE(date, date(createdAt / 1000, 'unixepoch')) DESC, id DESC")
    abstract fun observeAll(): Flow<List<RecordWithItems>>

    /**
     * Returns null for a missing id, which the delete methods below count as already gone.
     */
    @Transaction
    @Query("SELECT * FROM inventory_records WHERE id = :id")
    abstract suspend fun getById(id: Long): RecordWithItems?

    @Query("SELECT * FROM stock_items ORDER BY category, name, unit")
    abstract fun observeStock(): Flow<List<StockItemEntity>>

    @Query("SELECT * FROM stock_items")
    abstract suspend fun allStock(): List<StockItemEntity>

    // 依 (category, nameKey, unit) 找既有庫存列。
    @Query("SELECT * FROM stock_items WHERE category = :category AND nameKey = :key AND unit = :unit LIMIT 1")
    abstract suspend fun stockByRow(category: String, key: String, unit: String): StockItemEntity?

    // 依 id 取庫存列。
    @Query("SELECT * FROM stock_items WHERE id IN (:ids)")
    abstract suspend fun stockRowsByIds(ids: List<Long>): List<StockItemEntity>

    // 依鍵取既有庫存列。
    @Query("SELECT * FROM stock_items WHERE nameKey IN (:keys)")
    abstract suspend fun stockRowsFor(keys: List<String>): List<StockItemEntity>

    // 取連到這些庫存列的其他紀錄之日期(排除 excludeId),供計算最後有效日期。
    @Query("SELECT l.rowId AS rowId, r.date AS date, r.createdAt AS createdAt FROM stock_links l JOIN inventory_records r ON r.id = l.recordId WHERE l.rowId IN (:rowIds) AND l.recordId != :excludeId")
    abstract suspend fun datedLinksFor(rowIds: List<Long>, excludeId: Long): List<LinkDateRow>

    @Query("SELECT * FROM stock_items WHERE id = :id")
    abstract suspend fun stockById(id: Long): StockItemEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertRecord(record: InventoryRecordEntity): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertItems(items: List<InventoryItemEntity>)

    /**
     * Matches by primary key, so updateWithItems needs record.id to name an existing row.
     */
    @Update
    abstract suspend fun updateRecord(record: InventoryRecordEntity)

    @Query("DELETE FROM inventory_items WHERE recordId = :recordId")
    abstract suspend fun deleteItemsOf(recordId: Long)

    @Query("DELETE FROM inventory_records WHERE id = :id")
    abstract suspend fun deleteRecord(id: Long)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertStock(item: StockItemEntity): Long

    @Update
    abstract suspend fun updateStock(item: StockItemEntity)

    /**
     * Returns the number of rows removed, which deleteStockRow turns into its Boolean.
     */
    @Query("DELETE FROM stock_items WHERE id = :id")
    abstract suspend fun deleteStock(id: Long): Int

    // 刪除庫存列前先解除連結對它的引用。
    @Query("UPDATE stock_links SET rowId = NULL WHERE rowId = :rowId")
    abstract suspend fun detachLinks(rowId: Long)

    // 所有紀錄的圖片路徑。
    @Query("SELECT imagePath FROM inventory_records")
    abstract suspend fun allImagePaths(): List<String>

    /**
     * Read before the links are deleted, to capture what the record pointed at before a change.
     */
    @Query("SELECT * FROM stock_links WHERE recordId = :recordId")
    abstract suspend fun linksOf(recordId: Long): List<StockLinkEntity>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertLinks(links: List<StockLinkEntity>)

    @Query("DELETE FROM stock_links WHERE recordId = :recordId")
    abstract suspend fun deleteLinksOf(recordId: Long)

    @Transaction
    open suspend fun insertWithItems(
        record: InventoryRecordEntity,
        items: List<InventoryItemEntity>
    ): Long {
        // The caller's id is dropped; the returned row id is what items and links are tied to.
        val id = insertRecord(record.copy(id = 0))
        if (items.isNotEmpty()) {
            // Item ids are reset and positions follow list order, so items [a, b, c] are stored
            // with positions 0, 1, 2.
            insertItems(items.mapIndexed { index, it ->
                it.copy(id = 0, recordId = id, position = index)
            })
        }
        return id
    }

    /**
     * All inserts share one transaction, so a failure in any pair rolls back the ones before it;
     * ids come back in input order.
     */
    @Transaction
    open suspend fun insertAllWithItems(
        records: List<Pair<InventoryRecordEntity, List<InventoryItemEntity>>>
    ): List<Long> = records.map { (r, i) -> insertWithItems(r, i) }

    @Transaction
    open suspend fun updateWithItems(
        record: InventoryRecordEntity,
        items: List<InventoryItemEntity>
    ) {
        updateRecord(record)
        // Items are replaced wholesale rather than matched, so item ids change on every update.
        deleteItemsOf(record.id)
        if (items.isNotEmpty()) {
            insertItems(items.mapIndexed { index, it ->
                it.copy(id = 0, recordId = record.id, position = index)
            })
        }
    }

    // 依 StockBook.plan 重建此紀錄相關的庫存列與連結;負 id 的列為新列,插入後以實際 id 寫入連結。
    private suspend fun syncStock(
        recordId: Long,
        old: List<StockLink>,
        source: StockSource?,
        now: Long
    ) {
        // Keys come from the new source and row ids from the old links, so both the rows the
        // record now affects and those it used to affect are loaded.
        val keys = StockBook.keys(source).toList()
        val rowIds = old.mapNotNull { it.rowId }.distinct()
        // With nothing to reconcile, only this record's links need clearing.
        if (keys.isEmpty() && rowIds.isEmpty()) { deleteLinksOf(recordId); return }
        val byKey = if (keys.isEmpty()) emptyList() else stockRowsFor(keys).map { it.toDomain() }
        val byRow = if (rowIds.isEmpty()) emptyList() else stockRowsByIds(rowIds).map { it.toDomain() }
        // A row found both by key and by an old link is kept once.
        val existing = (byKey + byRow).distinctBy { it.id }
        // This record is excluded, so row 5 linked by records 2 and 3, with recordId 3, maps 5 to
        // record 2's effective date only.
        val lastEffective = if (existing.isEmpty()) emptyMap()
            else datedLinksFor(existing.map { it.id }, recordId)
                .groupBy({ it.rowId }) { StockBook.effectiveDate(it.date, it.createdAt) }
        val plan = StockBook.plan(recordId, old, source, existing, lastEffective, now)
        // Detaching first leaves no link holding the id of a deleted row.
        plan.deletes.forEach { detachLinks(it.id); deleteStock(it.id) }

        // 在寫出連結前先插入新列(負 id),連結存實際 id。
        val realId = HashMap<Long, Long>()
        // A negative id marks a row not yet inserted; realId records, for example, -1 → 42 once it
        // is inserted.
        plan.upserts.forEach { item ->
            if (item.id < 0) realId[item.id] = insertStock(item.copy(id = 0).toEntity())
            else updateStock(item.toEntity())
        }
        // All of this record's links are rewritten from the plan, so stale ones do not survive.
        deleteLinksOf(recordId)
        if (source != null && plan.links.isNotEmpty()) {
            // Placeholder ids become real ones; ids absent from realId are existing rows and stay
            // as they are, and a null rowId stays null.
            insertLinks(plan.links.map { it.copy(rowId = it.rowId?.let { id -> realId[id] ?: id })
                .toEntity() })
        }
    }

    /**
     * Builds the domain view from the entities as passed in, before any database id is assigned.
     */
    private fun sourceOf(record: InventoryRecordEntity, items: List<InventoryItemEntity>): StockSource =
        StockSource.of(RecordWithItems(record, items).toDomain())

    @Transaction
    open suspend fun insertWithItemsAndStock(
        record: InventoryRecordEntity, items: List<InventoryItemEntity>, now: Long
    ): Long {
        val id = insertWithItems(record, items)
        // A new record has no earlier links, so the old list is empty.
        syncStock(id, emptyList(), sourceOf(record, items), now)
        return id
    }

    @Transaction
    open suspend fun updateWithItemsAndStock(
        record: InventoryRecordEntity, items: List<InventoryItemEntity>, now: Long
    ) {
        // Must run before updateWithItems so syncStock still sees which rows the previous version
        // was linked to.
        val oldLinks = linksOf(record.id).map { it.toDomain() }
        updateWithItems(record, items)
        syncStock(record.id, oldLinks, sourceOf(record, items), now)
    }

    @Transaction
    open suspend fun insertAllWithItemsAndStock(
        records: List<Pair<InventoryRecordEntity, List<InventoryItemEntity>>>, now: Long
    ): List<Long> = records.map { (r, i) -> insertWithItemsAndStock(r, i, now) }

    // 刪除一筆庫存列;確實刪除時回傳 true。
    @Transaction
    open suspend fun deleteStockRow(id: Long): Boolean {
        // Links keep existing with a null rowId instead of pointing at the removed row.
        detachLinks(id)
        return deleteStock(id) > 0
    }

    // 刪除存在的紀錄及其庫存影響,回傳實際刪除筆數。
    @Transaction
    open suspend fun deleteRecordsAndStock(ids: Collection<Long>, now: Long): Int =
        ids.distinct().count { id ->
            if (getById(id) == null) false
            else { deleteWithStock(id, now); true }
        }

    // 只刪除內容仍與快照相同的紀錄(見 AddUndo.unchanged);回傳刪除、已變更與已不存在的筆數。
    @Transaction
    open suspend fun deleteUnchangedRecordsAndStock(
        saved: List<InventoryRecord>, now: Long
    ): UndoOutcome {
        var deleted = 0
        var changed = 0
        var gone = 0
        // Duplicate snapshots for one id are judged once, so each record lands in exactly one of
        // the three counts.
        saved.distinctBy { it.id }.forEach { record ->
            val cur = getById(record.id)?.toDomain()
            when {
                /**
                 * Missing records are checked first, so a deleted record counts as gone rather
                 * than changed.
                 */
                cur == null -> gone++
                !AddUndo.unchanged(record, cur) -> changed++
                else -> { deleteWithStock(record.id, now); deleted++ }
            }
        }
        // For example, three snapshots, one edited since and one already removed, give
        // UndoOutcome(1, 1, 1).
        return UndoOutcome(deleted, changed, gone)
    }

    // 刪除紀錄並依其原連結重算庫存。
    private suspend fun deleteWithStock(recordId: Long, now: Long) {
        // Old links are read before they are deleted so syncStock can recompute the rows they
        // pointed at.
        val old = linksOf(recordId).map { it.toDomain() }
        deleteLinksOf(recordId)
        deleteRecord(recordId)
        // A null source means the plan's links are never written, so the deleted record ends with
        // no links.
        syncStock(recordId, old, null, now)
    }
}
