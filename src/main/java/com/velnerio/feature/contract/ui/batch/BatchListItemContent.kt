/*
 * Renders one batch list row inside a lazy item scope. It looks up the item by index, then takes
 * its expansion, last-row and divider flags from that index and the shared UI state.
 */
package com.velnerio.feature.contract.ui.batch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.velnerio.feature.contract.domain.BatchItem
import com.velnerio.feature.contract.ui.common.segmentAppear

private class BatchListItemContent(
    private val items: List<BatchItem>,
    private val state: BatchUiState,
    private val onOpen: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A row is expanded only when its id equals state.openId. isLast is measured against
        // state.items rather than items, so with three items index 2 is last, and index 0 hides
        // the divider. The action is remembered per onOpen and item, and the appear animation uses
        // id plus one.
        BatchItemRow(
            item = item,
            expanded = item.id == state.openId,
            isLast = index == state.items.lastIndex,
            showDivider = index > 0,
            onToggle = remember(onOpen, item) { BatchItemOpenAction(onOpen, item) },
            modifier = Modifier.segmentAppear(index = item.id + 1, key = "batch-${item.id}"),
        )
    }
}
