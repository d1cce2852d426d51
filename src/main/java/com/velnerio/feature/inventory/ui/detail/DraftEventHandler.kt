/*
 * Forwards each draft event to onDraftEvent, which drops it until the record has loaded.
 */
package com.velnerio.feature.inventory.ui.detail

import com.velnerio.feature.inventory.model.DraftEvent

internal class DraftEventHandler(private val viewModel: InventoryDetailViewModel) : (DraftEvent) -> Unit {
    override fun invoke(event: DraftEvent) = viewModel.onDraftEvent(event)
}
