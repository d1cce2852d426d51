package com.velnerio.feature.inventory.ui.list

/**
 * What the stock strip says: item and empty counts and the item names, with
 * `loaded` false until they have been gathered.
 */
data class StockSummary(
    val loaded: Boolean = false,
    val itemCount: Int = 0,
    val emptyCount: Int = 0,
    val names: List<String> = emptyList(),
)
