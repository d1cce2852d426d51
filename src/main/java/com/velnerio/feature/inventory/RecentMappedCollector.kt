/*
 * Adapter collector that takes lists of inventory records and forwards converted home recent items
 * downstream.
 */
package com.velnerio.feature.inventory

import com.velnerio.feature.inventory.model.InventoryRecord

import com.velnerio.core.ui.navigation.HomeRecentItem
import com.velnerio.feature.inventory.model.InventoryRecent

import kotlinx.coroutines.flow.FlowCollector

internal class RecentMappedCollector(
    private val collector: FlowCollector<List<HomeRecentItem>>,
    private val limit: Int,
) : FlowCollector<List<InventoryRecord>> {
    override suspend fun emit(value: List<InventoryRecord>) {
        // Conversion runs once for each emitted list, capped by limit, before forwarding.
        collector.emit(InventoryRecent.items(value, limit))
    }
}
