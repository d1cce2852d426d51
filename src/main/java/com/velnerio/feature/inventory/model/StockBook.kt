/*
 * StockBook turns a record's item lines into changes to stock rows. plan parses the source text
 * into lines and hands them to planLines. planLines merges duplicate lines, matches them against
 * the record's old links, adds rows with temporary negative ids where no row fits, and then
 * updates row quantities and last-in dates. It returns the rows to save, the rows to delete and
 * the new links. seedLines runs planLines over records in order with no old links, replaces the
 * negative ids with ids counted up from 1, and records each row's link dates so that later records
 * see them through others.
 */
package com.velnerio.feature.inventory.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.min

object StockBook {
    /**
     * Returns the distinct keys of the parsed lines, or an empty set when source is null.
     */
    fun keys(source: StockSource?): Set<String> =
        source?.let { StockText.lines(it.category, it.itemsText) }.orEmpty().map { it.key }.toSet()

    /**
     * A generic line takes its unit from rows with the same category and key. If any of those rows
     * uses the fallback unit string, that string wins. Otherwise the unit of the single match is
     * used, and with zero or several matches the fallback is used too.
     */
    fun resolveUnit(line: StockLine, rows: Collection<StockRowId>): String {
        if (!line.generic) return line.unit
        val unknown = rows
            .filter { it.category == line.category && it.key == line.key }
            .any { it.unit == "\uac1c" }
        if (unknown) return "\uac1c"
        return rows
            .singleOrNull { it.category == line.category && it.key == line.key }
            ?.unit
            ?: "\uac1c"
    }

    fun plan(
        recordId: Long,
        old: List<StockLink>,
        source: StockSource?,
        rows: List<StockItem>,
        others: Map<Long, List<LocalDate?>>,
        now: Long,
    ): StockPlan {
        val lines = source?.let { StockText.lines(it.category, it.itemsText) }.orEmpty()
        return planLines(
            recordId,
            old,
            lines,
            source?.date,
            rows,
            others,
            now,
        )
    }

    fun planLines(
        recordId: Long,
        old: List<StockLink>,
        lines: List<StockLine>,
        date: LocalDate?,
        rows: List<StockItem>,
        others: Map<Long, List<LocalDate?>>,
        now: Long,
    ): StockPlan {
        val take = mergeLines(lines)
        val map = rows.associateBy { it.id }.toMutableMap()
        // Rows created during planning get negative ids until they are stored.
        var next = -1L
        // Returns the id of a row in map with the same category, key and resolved unit. Otherwise
        // it adds a zero-quantity row, and the quantity is applied later through diff.
        fun place(line: StockLine): Long {
            val unit = resolveUnit(line, map.values.map { it.rowId })
            val rowId = StockRowId(line.category, line.key, unit)
            map.values.firstOrNull { it.rowId == rowId }?.let { return it.id }
            val item =
                StockItem(
                    id = next--,
                    category = line.category,
                    key = line.key,
                    name = line.name,
                    quantity = 0.0,
                    unit = unit,
                    updatedAt = now,
                )
            map[item.id] = item
            return item.id
        }

        val oldKept =
            old
                .groupBy { it.line }
                .mapValues { it.value.toMutableList() }
        val next0 = mutableListOf<StockLink>()
        // Specific lines are placed before generic ones.
        (take.filter { !it.generic } + take.filter { it.generic }).forEach { line ->
            val item = StockLineId(line.category, line.key, line.unit)
            // Old links for this line are used up first, with those that have a row id ahead of
            // those without, and each gives at most its old quantity. For example, a line quantity
            // of 5 with old links of 3 and 4 yields links of 3 and 2.
            val ks =
                oldKept[item]
                    .orEmpty()
                    .sortedBy { it.rowId == null }
                    .toMutableList()
            var left = line.quantity
            ks.forEach { old ->
                if (left <= 0.0) return@forEach
                val use = min(left, old.quantity)
                next0 += StockLink(recordId, old.rowId, item, use)
                left -= use
            }
            // Any remainder goes to the row of an old link that is still in map, or otherwise to a
            // placed row.
            if (left > 0) {
                val reuse =
                    ks.firstOrNull { it.rowId != null && map.containsKey(it.rowId) }?.rowId
                val rowId = reuse ?: place(line)
                next0 += StockLink(recordId, rowId, item, left)
            }
        }

        // Links sharing a row and a line are summed, and results of zero or less are dropped.
        val add =
            next0
                .groupBy { it.rowId to it.line }
                .map { (_, links) -> StockLink(recordId, links.first().rowId, links.first().line, links.sumOf { it.quantity }) }
                .filter { it.quantity > 0 }

        // diff holds each row's net change, new links minus old; an old link of 3 and a new one of
        // 5 give +2. Quantities are clamped at zero, and ids missing from map are skipped.
        val diff = mutableMapOf<Long, Double>()
        add.forEach { link -> link.rowId?.let { id -> diff[id] = (diff[id] ?: 0.0) + link.quantity } }
        old.forEach { link -> link.rowId?.let { id -> diff[id] = (diff[id] ?: 0.0) - link.quantity } }
        val saved = mutableSetOf<Long>()
        diff.forEach { (id, change) ->
            if (change == 0.0) return@forEach
            val item = map[id] ?: return@forEach
            map[id] = item.copy(quantity = (item.quantity + change).coerceAtLeast(0.0), updatedAt = now)
            saved += id
        }

        // A row is removed when no other record links it, this plan no longer links it, and its
        // quantity is zero or less. Only positive ids go into deletes, because negative ones were
        // never stored.
        val deletes = mutableListOf<StockItem>()
        val linked = add.mapNotNull { it.rowId }.toSet()
        (linked + old.mapNotNull { it.rowId }).forEach { id ->
            val item = map[id] ?: return@forEach
            val left =
                others[id].orEmpty()
            if (left.isEmpty() && id !in linked && item.quantity <= 0.0) {
                if (id > 0) deletes += item
                map.remove(id)
                saved -= id
                return@forEach
            }
            // The last-in date is the latest of the other records' dates, plus this record's date
            // if it still links the row.
            val dt = left.fold<LocalDate?, LocalDate?>(null, ::latest).let { value ->
                if (id in linked) latest(value, date) else value
            }
            if (dt != item.lastInDate) {
                map[id] = item.copy(lastInDate = dt, updatedAt = now)
                saved += id
            }
        }

        // Only rows whose quantity or date changed are returned for saving.
        return StockPlan(saved.mapNotNull { map[it] }, deletes, add)
    }

    fun seed(records: List<Pair<Long, StockSource>>, now: Long): Pair<List<StockItem>, List<StockLink>> =
        seedLines(
            records.map { (id, source) -> SeedRecord(id, StockText.lines(source.category, source.itemsText), source.date) },
            now,
        )

    fun seedLines(records: List<SeedRecord>, now: Long): Pair<List<StockItem>, List<StockLink>> {
        val map = linkedMapOf<Long, StockItem>()
        val rows = hashMapOf<String, MutableList<Long>>()
        val dates = hashMapOf<Long, MutableList<LocalDate?>>()
        val links = mutableListOf<StockLink>()
        var next = 1L
        records.forEach { record ->
            val id = record.recordId
            val keys = record.lines.map { it.key }.toSet()
            // Each record's plan sees only existing rows whose key appears in its lines, found
            // through the rows index.
            val old = keys.flatMap { rows[it].orEmpty() }
            val list = old.mapNotNull { map[it] }
            val left = list.associate { it.id to dates[it.id].orEmpty() }
            val plan = planLines(id, emptyList(), record.lines, record.date, list, left, now)
            // Maps temporary negative ids to the ids assigned here.
            val unit = hashMapOf<Long, Long>()
            // Deletes are applied before upserts. New rows get the next sequential id and are
            // added to the key index.
            plan.deletes.forEach { map.remove(it.id) }
            plan.upserts.forEach { row ->
                val rowId = if (row.id < 0) next++.also { unit[row.id] = it } else row.id
                if (row.id < 0) rows.getOrPut(row.key) { mutableListOf() } += rowId
                map[rowId] = row.copy(id = rowId)
            }
            plan.links.forEach { link ->
                val rowId = link.rowId?.let { unit[it] ?: it }
                links += link.copy(rowId = rowId)
                // Each link adds the record's date to its row's list, which becomes others for
                // later records.
                if (rowId != null) dates.getOrPut(rowId) { mutableListOf() } += record.date
            }
        }
        return map.values.toList() to links
    }

    /**
     * Sums the quantities of lines that share category, key and unit, and keeps the other fields
     * of the first line; 2 and 3 become 5. buildMap keeps first-seen order.
     */
    fun mergeLines(lines: List<StockLine>): List<StockLine> =
        buildMap<StockLineId, StockLine> {
            lines.forEach { line ->
                val id = StockLineId(line.category, line.key, line.unit)
                put(id, get(id)?.copy(quantity = (get(id)?.quantity ?: 0.0) + line.quantity) ?: line)
            }
        }.values.toList()

    /**
     * Null counts as absent, so the result is null only when both are null; on a tie a is
     * returned.
     */
    fun latest(a: LocalDate?, b: LocalDate?): LocalDate? =
        when {
            a == null -> b
            b == null -> a
            b.isAfter(a) -> b
            else -> a
        }

    /**
     * Falls back to the createdAt epoch milliseconds converted to a date in zone, which defaults
     * to the system zone.
     */
    fun effectiveDate(
        date: LocalDate?,
        createdAt: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): LocalDate = date ?: Instant.ofEpochMilli(createdAt).atZone(zone).toLocalDate()

    data class SeedRecord(
        val recordId: Long,
        val lines: List<StockLine>,
        val date: LocalDate?,
    )
}
