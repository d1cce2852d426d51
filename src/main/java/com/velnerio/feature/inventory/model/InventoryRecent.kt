package com.velnerio.feature.inventory.model

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.ui.navigation.HomeRecentItem
import com.velnerio.feature.inventory.InventoryHomeRoute
import com.velnerio.feature.inventory.ui.common.icon3d
import java.time.ZoneId

/**
 * Maps stored [InventoryRecord]s to home [HomeRecentItem]s. Ordering is deterministic
 * regardless of input order: by effective date, newest first, with `createdAt` only
 * breaking ties.
 */
object InventoryRecent {
    /**
     * A negative limit is clamped to 0 and returns an empty list instead of making take throw.
     * Effective dates are read in zone, so a record near midnight can sort and display under a
     * different day in another zone.
     */
    fun items(
        records: List<InventoryRecord>,
        limit: Int,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<HomeRecentItem> = records
        .sortedWith(
            // Newest effective date first; createdAt only breaks same-date ties.
            compareByDescending<InventoryRecord> { it.effectiveDate(zone) }
                .thenByDescending { it.createdAt },
        )
        .take(limit.coerceAtLeast(0))
        .map { r ->
            val entryDate = r.effectiveDate(zone)
            // Blank item text becomes a null subtitle rather than an empty string.
            HomeRecentItem(
                key = "inv-${r.id}",
                title = "${KoreanFormat.monthDay(entryDate)} ${r.category.label} 입고",
                subtitle = ItemsText.singleLine(r.itemsText).ifBlank { null },
                amount = r.totalAmount,
                date = entryDate,
                icon3d = r.category.icon3d,
                route = InventoryHomeRoute(r.id),
            )
        }
}
