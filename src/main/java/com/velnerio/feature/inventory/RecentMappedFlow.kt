/*
 * Lazy flow wrapper: nothing runs until collect, which subscribes to the source and sends every
 * emitted record list through RecentMappedCollector.
 */
package com.velnerio.feature.inventory

import com.velnerio.feature.inventory.model.InventoryRecord

import com.velnerio.core.ui.navigation.HomeRecentItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Каждый список позиций превращаем в не более чем limit элементов HomeRecentItem.
internal class RecentMappedFlow(
    private val source: Flow<List<InventoryRecord>>,
    private val limit: Int,
) : Flow<List<HomeRecentItem>> {
    override suspend fun collect(collector: FlowCollector<List<HomeRecentItem>>) {
        // Errors and cancellation from the source reach the caller unchanged.
        source.collect(RecentMappedCollector(collector, limit))
    }
}
