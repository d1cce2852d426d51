/*
 * Builds a lambda that passes a category, or null, straight to the view model's onCategoryChange.
 */
package com.velnerio.feature.inventory.ui.list

import com.velnerio.feature.inventory.model.InventoryCategory

internal inline fun CategoryChangeHandler(
    viewModel: InventoryListViewModel,
): (InventoryCategory?) -> Unit = { viewModel.onCategoryChange(it) }
