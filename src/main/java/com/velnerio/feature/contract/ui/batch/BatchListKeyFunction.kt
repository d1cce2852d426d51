/*
 * Turns a key function over index and item into an index-only key lookup by fetching the item at
 * that index.
 */
package com.velnerio.feature.contract.ui.batch

import com.velnerio.feature.contract.domain.BatchItem

private class BatchListKeyFunction(private val key: (Int, BatchItem) -> Any, private val items: List<BatchItem>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
