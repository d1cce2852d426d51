/*
 * Same forwarding as InventoryCancelAnalysisFirst: each invocation calls viewModel.cancelAnalysis.
 */
package com.velnerio.feature.inventory.ui.scan

internal class InventoryCancelAnalysisSecond(private val viewModel: InventoryScanViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelAnalysis()
    }
}
