/*
 * Each call to collect subscribes to upstream again and sends every list through a new
 * month-totals collector built with the same zone and month.
 */
package com.velnerio.feature.inventory.server

import com.velnerio.feature.inventory.model.InventoryTotals
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 把缓存记录列表映射为指定月份 (按 zone 计算 effectiveDate) 的汇总. */
class ServerInventoryStoreObserveMonthTotalsFlow(
    private val upstream: Flow<List<CachedRecord>>,
    private val zone: ZoneId,
    private val month: YearMonth,
) : Flow<InventoryTotals> {
    override suspend fun collect(collector: FlowCollector<InventoryTotals>) {
        // Downstream emit suspends inside the upstream collection, so a slow downstream collector
        // holds back the next upstream list.
        upstream.collect(ServerInventoryStoreObserveMonthTotalsCollector(collector, zone, month))
    }
}
