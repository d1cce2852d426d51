/*
 * Maps each emitted count-and-sum row to InventoryTotals, one output per upstream emission, with
 * values unchanged.
 */
package com.velnerio.feature.inventory.data

import com.velnerio.feature.inventory.model.InventoryTotals

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun observeMonthTotals(
    flow: Flow<CountAndTotal>,
): Flow<InventoryTotals> = flow.map { t -> InventoryTotals(t.recordCount, t.amountSum) }
