/*
 * Turns the view model's back action into a no-argument callback object.
 */
package com.velnerio.feature.contract.ui.home

private class BackHandler(private val viewModel: ContractHomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.back()
}
