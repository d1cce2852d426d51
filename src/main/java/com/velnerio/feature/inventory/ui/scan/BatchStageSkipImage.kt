/*
 * Forwards the given index, unchecked here, to viewModel.skipImage on each call.
 */
package com.velnerio.feature.inventory.ui.scan

internal class BatchStageSkipImage(private val viewModel: InventoryScanViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.skipImage(index)
    }
}
