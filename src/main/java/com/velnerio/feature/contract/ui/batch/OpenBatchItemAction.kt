/*
 * Forwards an item index to the view model's open call as a callback.
 */
package com.velnerio.feature.contract.ui.batch

private class OpenBatchItemAction(private val viewModel: ContractBatchViewModel) : (Int) -> Unit {
    override fun invoke(i: Int) = viewModel.open(i)
}
