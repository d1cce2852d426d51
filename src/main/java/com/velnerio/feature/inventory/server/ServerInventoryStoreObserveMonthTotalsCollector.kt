/*
 * Turns each cached record list from upstream into one InventoryTotals for the configured month,
 * emitting a new total for every upstream list rather than only when the total changes.
 */
package com.velnerio.feature.inventory.server

import com.velnerio.feature.inventory.model.InventoryTotals
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.flow.FlowCollector

/** 只统计 effectiveDate 落在 [month] 内的记录; totalAmount 为 null 时按 0 计. */
class ServerInventoryStoreObserveMonthTotalsCollector(
    private val collector: FlowCollector<InventoryTotals>,
    private val zone: ZoneId,
    private val month: YearMonth,
) : FlowCollector<List<CachedRecord>> {
    override suspend fun emit(value: List<CachedRecord>) {
        // Records are mapped to domain before filtering, so effectiveDate is taken from the domain
        // record; the same month in another year fails the YearMonth equality.
        val inMonth = value.map { it.toDomain() }.filter { record ->
            record.effectiveDate(zone).let { date ->
                YearMonth.from(date) == month
            }
        }
        // Always emits, even for an empty list. For example, amounts 100, null and 50 give count 3
        // and total 150, and no matching records give 0 and 0.
        collector.emit(
            InventoryTotals(
                count = inMonth.size,
                totalAmount = inMonth.sumOf { it.totalAmount ?: 0L },
            )
        )
    }
}
