/*
 * Exposes the view model's closeDetail call as a plain no-argument callback.
 */
package com.velnerio.feature.contract.ui.home

private class CloseDetailHandler(private val viewModel: ContractHomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeDetail()
}
