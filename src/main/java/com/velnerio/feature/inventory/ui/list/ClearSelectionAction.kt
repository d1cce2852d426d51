/*
 * Wraps the view model's clearSelection call as a no-argument lambda.
 */
package com.velnerio.feature.inventory.ui.list

internal inline fun ClearSelectionAction(
    viewModel: InventoryListViewModel,
): () -> Unit = { viewModel.clearSelection() }
