/*
 * Wraps an item and an open callback as a no-argument action that reports that item's id.
 */
package com.velnerio.feature.contract.ui.batch

import com.velnerio.feature.contract.domain.BatchItem

internal class BatchItemOpenAction(private val onOpen: (Int) -> Unit, private val item: BatchItem) : () -> Unit {
    override fun invoke() = onOpen(item.id)
}
