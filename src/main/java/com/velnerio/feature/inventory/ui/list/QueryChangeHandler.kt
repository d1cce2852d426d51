/*
 * Forwards each search query string to the view model's onQueryChange through a lambda.
 */
package com.velnerio.feature.inventory.ui.list

internal inline fun QueryChangeHandler(
    viewModel: InventoryListViewModel,
): (String) -> Unit = { viewModel.onQueryChange(it) }
