/*
 * Forwards a no-argument callback to the view model's onScrolledToSelection.
 */
package com.velnerio.feature.contract.ui.home

private class ScrolledToSelectionHandler(private val viewModel: ContractHomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.onScrolledToSelection()
}
