/*
 * Parameterless callback that calls viewModel.cancelAnalysis on every invocation.
 */
package com.velnerio.feature.inventory.ui.scan

internal class InventoryCancelAnalysisFirst(private val viewModel: InventoryScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelAnalysis()
    }
}
