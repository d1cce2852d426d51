/*
 * No-argument callback that calls revert, discarding edits and any running analysis.
 */
package com.velnerio.feature.inventory.ui.detail

internal class RevertDraftAction(private val viewModel: InventoryDetailViewModel) : () -> Unit {
    override fun invoke() = viewModel.revert()
}
