/*
 * Parameterless callback that calls viewModel.startAnalysis once per invocation.
 */
package com.velnerio.feature.inventory.ui.scan

internal class InventoryStartAnalysis(private val viewModel: InventoryScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startAnalysis()
    }
}
