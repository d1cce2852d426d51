/*
 * Keeps only a record's category, item text and date, the parts stock calculation reads.
 */
package com.velnerio.feature.inventory.model

import java.time.LocalDate
import java.time.ZoneId

/**
 * 계산에 필요한 기록 최소 부분.
 */
data class StockSource(
    val category: InventoryCategory,
    val itemsText: String?,
    val date: LocalDate?,
) {
    companion object {
        /**
         * The date is the record's effective date in the given zone, which defaults to the system
         * zone.
         */
        fun of(record: InventoryRecord, zone: ZoneId = ZoneId.systemDefault()): StockSource =
            StockSource(record.category, record.itemsText, record.effectiveDate(zone))
    }
}
