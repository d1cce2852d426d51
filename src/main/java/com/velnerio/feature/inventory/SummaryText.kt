/*
 * Builds the optional home summary line by delegating entirely to InventoryStats.homeSummary.
 */
package com.velnerio.feature.inventory

import com.velnerio.feature.inventory.model.InventoryStats
import com.velnerio.feature.inventory.model.InventoryTotals

// Строка сводки для главной.
internal fun summaryText(total: Int, totals: InventoryTotals): String? {
    // A null result is passed through unchanged.
    return InventoryStats.homeSummary(total, totals)
}
