/*
 * Forwards each entry id it receives, unchanged, to viewModel.removeEntry.
 */
package com.velnerio.feature.inventory.ui.scan

internal class BatchStageRemoveEntry(private val viewModel: InventoryScanViewModel) : (Long) -> Unit {
    override fun invoke(entryId: Long) {
        viewModel.removeEntry(entryId)
    }
}
