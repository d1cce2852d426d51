/*
 * Passes each chosen ReviewMode unchanged to viewModel.onReviewModeChange; the object holds
 * nothing but the view model reference.
 */
package com.velnerio.feature.inventory.ui.scan

import com.velnerio.core.ui.components.ReviewMode

internal class EntryEditorReviewMode(private val viewModel: InventoryScanViewModel) : (ReviewMode) -> Unit {
    override fun invoke(mode: ReviewMode) {
        viewModel.onReviewModeChange(mode)
    }
}
