package com.velnerio.feature.contract.ui.batch

import com.velnerio.feature.contract.domain.BatchItem

/**
 * Keeps the list only so that each index is range-checked.
 */
private class BatchListContentTypeFunction(private val items: List<BatchItem>) : (Int) -> Any? {
    // All rows share a single (null) content type; the lookup only checks the index.
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
