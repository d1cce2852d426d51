/*
 * Passes each entry id it receives, unchanged, to viewModel.confirmEntry.
 */
package com.velnerio.feature.inventory.ui.scan

internal class BatchStageConfirmEntry(private val viewModel: InventoryScanViewModel) : (Long) -> Unit {
    override fun invoke(entryId: Long) {
        viewModel.confirmEntry(entryId)
    }
}
