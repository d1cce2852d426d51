package com.velnerio.feature.inventory.data

import com.velnerio.core.common.ScanStorage
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.InventoryTotals
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.StockStats
import com.velnerio.feature.inventory.model.UndoOutcome
import java.io.File
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * [InventoryStore] backed by Room (records + stock) and an injected [ScanStorage]
 * (scan-photo files under [InventoryRepository.SCAN_CATEGORY]).
 *
 * Every database call runs on [Dispatchers.IO]. The `Flow` observers map on
 * [Dispatchers.Default], and the count and totals flows are passed through
 * `distinctUntilChanged()` so only changed values are emitted.
 */
class InventoryRepository(
    internal val database: InventoryDatabase,
    internal val storage: ScanStorage,
    // Wall-clock supplier passed to the DAO when records and their stock are deleted.
    internal val clock: () -> Long = System::currentTimeMillis,
) : InventoryStore {

    /** Fetched from the database on every access. */
    internal val dao: InventoryDao get() = database.inventoryDao()

    override suspend fun refresh() = super.refresh()

    override fun observeRecords(): Flow<List<InventoryRecord>> =
        dao.observeAll().map { rows -> rows.map { it.toDomain() } }.flowOn(Dispatchers.Default)

    override suspend fun getRecord(id: Long): InventoryRecord? =
        withContext(Dispatchers.IO) { dao.getById(id)?.toDomain() }

    override fun observeCount(): Flow<Int> = dao.observeCount().distinctUntilChanged()

    override fun observeMonthTotals(month: YearMonth, zone: ZoneId): Flow<InventoryTotals> {
        val firstDay = month.atDay(1)
        val lastDay = month.atEndOfMonth()
        // The end bound is the first instant of the day after the month's last day.
        val startMs = firstDay.atStartOfDay(zone).toInstant().toEpochMilli()
        // Taking the start of the next day avoids assuming a 24-hour last day, so days shortened
        // or lengthened by a zone offset change are still fully covered.
        val endMs = lastDay.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return observeMonthTotals(dao.observeTotals(firstDay, lastDay, startMs, endMs))
            .distinctUntilChanged()
    }

    override suspend fun save(record: InventoryRecord): Long =
        withContext(Dispatchers.IO) { saveInventoryRecord(record, this@InventoryRepository) }

    override suspend fun saveAll(records: List<InventoryRecord>): List<Long> =
        withContext(Dispatchers.IO) { saveAllInventoryRecords(records, this@InventoryRepository) }

    override suspend fun delete(record: InventoryRecord) {
        withContext(Dispatchers.IO) {
            // Records are deleted before the path query, so the deleted record's own path is not
            // counted among the remaining references.
            dao.deleteRecordsAndStock(listOf(record.id), clock())
            // Only delete the scan file once no remaining record references it.
            val remaining = runCatching { dao.allImagePaths() }.getOrDefault(emptyList())
            if (isUnreferencedScan(record.imagePath, remaining)) storage.delete(record.imagePath)
        }
    }

    suspend fun deleteRecords(ids: Collection<Long>): Int =
        withContext(Dispatchers.IO) { deleteRecordsOnIo(ids) }

    override suspend fun deleteUnchangedRecords(saved: List<InventoryRecord>): UndoOutcome =
        withContext(Dispatchers.IO) { deleteUnchangedRecordsOnIo(saved) }

    override fun observeStock(): Flow<List<StockItem>> =
        dao.observeStock().map { items -> items.map { it.toDomain() } }.flowOn(Dispatchers.Default)

    override suspend fun stock(): List<StockItem> = withContext(Dispatchers.IO) {
        // Unlike observeStock, which emits rows in DAO order, this result is passed through
        // StockStats.sort.
        StockStats.sort(dao.allStock().map { it.toDomain() })
    }

    override suspend fun saveStockItem(item: StockItem): StockSaveResult =
        withContext(Dispatchers.IO) { saveStockItemInTransaction(item) }

    override suspend fun deleteStockItem(id: Long): Boolean =
        withContext(Dispatchers.IO) { dao.deleteStockRow(id) }

    override suspend fun discardScan(imagePath: String) {
        withContext(Dispatchers.IO) { discardScanOnIo(imagePath) }
    }

    override suspend fun cleanupOrphanScans() = cleanupOrphanScans(ORPHAN_AGE_MILLIS)

    /**
     * Deletes scan files that no record references. [olderThanMillis] keeps the
     * sweep age-guarded so recently written scans are never removed.
     */
    suspend fun cleanupOrphanScans(olderThanMillis: Long) {
        withContext(Dispatchers.IO) {
            // Any failure in the query, listing or deletes is swallowed, so the sweep stops
            // without reporting. listFiles returns null for a missing directory, which removes
            // nothing.
            runCatching {
                val kept = keptScanPaths(dao.allImagePaths())
                // With the default of 86,400,000 ms, a file last modified 23 hours ago is kept and
                // one modified 25 hours ago is eligible. The comparison is strict, so a file
                // exactly at the cutoff is kept.
                val cutoff = System.currentTimeMillis() - olderThanMillis
                // Files are matched by absolute path, so the stored image paths must use the same
                // absolute form or referenced scans would be treated as orphans.
                storage.categoryDir(SCAN_CATEGORY).listFiles()
                    ?.filter { it.isFile && it.lastModified() < cutoff && it.absolutePath !in kept }
                    ?.forEach { it.delete() }
            }
        }
    }

    companion object {
        const val SCAN_CATEGORY = "inventory"

        /** Only touch files older than a day, so an in-progress scan survives a sweep. */
        private const val ORPHAN_AGE_MILLIS = 24L * 60 * 60 * 1000
    }
}
