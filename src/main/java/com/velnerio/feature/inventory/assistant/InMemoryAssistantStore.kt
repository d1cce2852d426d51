package com.velnerio.feature.inventory.assistant

import com.velnerio.feature.inventory.model.AddUndo
import com.velnerio.feature.inventory.model.InventoryRecord
import com.velnerio.feature.inventory.model.StockBook
import com.velnerio.feature.inventory.model.StockItem
import com.velnerio.feature.inventory.model.StockLink
import com.velnerio.feature.inventory.model.StockSource
import com.velnerio.feature.inventory.model.UndoOutcome
import java.time.ZoneId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * An in-memory [InventoryAssistantStore] that keeps records, stock rows and their
 * links in plain lists guarded by a mutex.
 *
 * It is seeded with existing records (their stock is derived through [StockBook]),
 * and every write re-syncs the affected record's stock:
 *
 *  - [addRecords] — stores each record under a new id, then syncs its stock ([sync]).
 *  - [deleteIfUnchanged] — removes records that are still unchanged, then re-syncs
 *    each deleted id so its stock is recomputed without it.
 *
 * [saveEdited] / [linksOf] / [deleteRow] / [editRow] give direct access to records,
 * links and stock rows.
 */
class InMemoryAssistantStore(
    initial: List<InventoryRecord>,
    private val now: () -> Long,
    private val zone: ZoneId = ZoneId.systemDefault(),
    /**
     * Starting quantity per seeded stock key; replaces the derived quantity
     * (clamped at 0).
     */
    stockAdjust: Map<String, Double> = emptyMap(),
) : InventoryAssistantStore {

    private val mutex = Mutex()
    private val records = initial.toMutableList()
    private var nextId = (initial.maxOfOrNull { it.id } ?: 0L) + 1L
    private val stock = mutableListOf<StockItem>()
    private val links = mutableListOf<StockLink>()
    private var nextStockId = 1L

    init {
        // Seed the stock from the existing records, in creation order.
        val (derived, derivedLinks) = StockBook.seed(
            initial.sortedBy { it.createdAt }.map { it.id to StockSource.of(it, zone) },
            now(),
        )
        for (item in derived) {
            // Keys that were not derived are ignored, and a negative adjustment becomes 0.
            val q = stockAdjust[item.key]?.let { item.copy(quantity = it.coerceAtLeast(0.0)) } ?: item
            stock.add(q)
        }
        nextStockId = (stock.maxOfOrNull { it.id } ?: 0L) + 1L
        links.addAll(derivedLinks)
    }

    override suspend fun records(): List<InventoryRecord> = mutex.withLock { records.toList() }
    override suspend fun stock(): List<StockItem> = mutex.withLock { stock.toList() }

    override suspend fun addRecords(inputs: List<InventoryRecord>): List<Long> = mutex.withLock {
        inputs.map { input ->
            val saved = input.copy(id = nextId++)
            records.add(saved)
            sync(saved.id, StockSource.of(saved, zone))
            saved.id
        }
    }

    override suspend fun deleteIfUnchanged(saved: List<InventoryRecord>): UndoOutcome = mutex.withLock {
        var removed = 0; var edited = 0; var gone = 0
        // Duplicate snapshots count once; otherwise a second copy would count as gone.
        saved.distinctBy { it.id }.forEach { snap ->
            val live = records.firstOrNull { it.id == snap.id }
            when {
                live == null -> gone++
                !AddUndo.unchanged(snap, live) -> edited++
                else -> {
                    // Removed before the sync so the record's date is not counted among the other
                    // records.
                    records.remove(live); removed++
                    sync(live.id, null) // re-sync without the deleted record
                }
            }
        }
        UndoOutcome(removed, edited, gone)
    }

    suspend fun saveEdited(record: InventoryRecord) = mutex.withLock {
        val i = records.indexOfFirst { it.id == record.id }
        // The id must already be stored; otherwise the index is -1 and the assignment throws.
        records[i] = record
        sync(record.id, StockSource.of(record, zone))
    }

    suspend fun linksOf(recordId: Long): List<StockLink> =
        mutex.withLock { links.filter { it.recordId == recordId } }

    suspend fun deleteRow(id: Long) = mutex.withLock {
        stock.removeAll { it.id == id }
        links.replaceAll { if (it.rowId == id) it.copy(rowId = null) else it }
    }

    suspend fun editRow(item: StockItem) = mutex.withLock {
        stock.replaceAll { if (it.id == item.id) item else it }
    }

    /**
     * Re-apply one record's [source] (null = deleted) to the stock: plan against the
     * record's current links, the rows of its keys and the other records' dates on
     * those rows, apply the deletes and upserts, then replace the record's links.
     */
    private fun sync(recordId: Long, source: StockSource?) {
        val existing = links.filter { it.recordId == recordId }
        val keys = StockBook.keys(source)
        val existingRows = existing.mapNotNull { it.rowId }.toSet()
        // Rows the record already links to are included even when their key is no longer in its
        // keys, so the plan can release them.
        val keyRows = stock.filter { it.key in keys || it.id in existingRows }
        val keyRowIds = keyRows.map { it.id }.toSet()

        // A record missing from the list maps to null here, so such an entry in others is null.
        val recordMoment = records.associate { it.id to it.effectiveDate(zone) }
        val others = links
            .filter { it.recordId != recordId && it.rowId != null && it.rowId in keyRowIds }
            .groupBy { it.rowId!! }
            .mapValues { (_, ls) -> ls.map { recordMoment[it.recordId] } }

        val plan = StockBook.plan(recordId, existing, source, keyRows, others, now())
        for (d in plan.deletes) {
            stock.removeAll { it.id == d.id }
            // Links of other records to a deleted row are kept but detached (rowId null) rather
            // than dropped.
            links.replaceAll { if (it.rowId == d.id) it.copy(rowId = null) else it }
        }
        val idMap = HashMap<Long, Long>()
        for (row in plan.upserts) {
            // Rows the plan creates carry negative ids; each gets the next real id here, and idMap
            // records the swap so the plan's links can be pointed at it.
            if (row.id < 0L) {
                val real = nextStockId++
                idMap[row.id] = real
                stock.add(row.copy(id = real))
            } else {
                stock.replaceAll { if (it.id == row.id) row else it }
            }
        }
        links.removeAll { it.recordId == recordId }
        if (source != null) {
            // Links to new rows are rewritten through idMap, and links to existing rows keep their
            // id. A deleted record (null source) gets no links back.
            links.addAll(plan.links.map { l -> l.copy(rowId = l.rowId?.let { idMap[it] ?: it }) })
        }
    }
}
