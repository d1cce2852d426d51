/*
 * Turns the view model's close call into a no-argument callback.
 */
package com.velnerio.feature.contract.ui.batch

private class CloseBatchAction(private val viewModel: ContractBatchViewModel) : () -> Unit {
    override fun invoke() = viewModel.close()
}
