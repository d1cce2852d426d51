/*
 * Passes a dirty flag from the callback straight to setDetailDirty.
 */
package com.velnerio.feature.contract.ui.home

private class SetDetailDirtyHandler(private val viewModel: ContractHomeViewModel) : (Boolean) -> Unit {
    override fun invoke(dirty: Boolean) = viewModel.setDetailDirty(dirty)
}
