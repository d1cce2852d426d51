/*
 * Turns the view model's saveAll call into a no-argument callback.
 */
package com.velnerio.feature.contract.ui.batch

private class SaveAllBatchAction(private val viewModel: ContractBatchViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveAll()
}
