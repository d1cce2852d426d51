package com.velnerio.feature.inventory.data

import com.velnerio.feature.inventory.model.StockItem

/**
 * Outcome of a stock-master write.
 */
sealed interface StockSaveResult {
    /**
     * Saved and Merged both carry the resulting item; NotFound and InvalidName carry nothing.
     */
    data class Saved(val item: StockItem) : StockSaveResult
    data class Merged(val item: StockItem) : StockSaveResult
    data object NotFound : StockSaveResult
    /** [other] is the existing item that conflicts with the write. */
    data class Duplicate(val other: StockItem) : StockSaveResult
    data object InvalidName : StockSaveResult
}
