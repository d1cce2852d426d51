/*
 * Forwards each entry id it receives, unchanged, to viewModel.openEntry.
 */
package com.velnerio.feature.inventory.ui.scan

internal class BatchStageOpenEntry(private val viewModel: InventoryScanViewModel) : (Long) -> Unit {
    override fun invoke(entryId: Long) {
        viewModel.openEntry(entryId)
    }
}
