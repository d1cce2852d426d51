/*
 * Parameterless callback that calls viewModel.addMore once each time it is invoked.
 */
package com.velnerio.feature.inventory.ui.scan

internal class BatchStageAddMore(private val viewModel: InventoryScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.addMore()
    }
}
