package com.velnerio.feature.inventory.ui.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.velnerio.feature.inventory.ui.detail.InventoryDetailScreen
import com.velnerio.feature.inventory.ui.detail.InventoryDetailViewModel

private fun currentSelectedId(state: MutableState<Long?>): Long? = state.value

private fun isDetailOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDetailOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

@Composable
private fun InventoryHomeContent(
    saveableStateHolder: SaveableStateHolder,
    viewModel: InventoryListViewModel,
    isExpanded: Boolean,
    pendingSelectionId: String,
    onCloseDetail: () -> Unit,
    hasUnsavedChanges: Boolean,
    isDetailOpen: MutableState<Boolean>,
    onOpenDetail: () -> Unit,
    onAdd: () -> Unit,
    selectedIdState: State<Long?>,
    pendingSelectedIdState: MutableState<Long?>,
    onRefresh: () -> Unit,
    onOpenActions: (Long) -> Unit,
) {
    saveableStateHolder.SaveableStateProvider(key = "inventory.list") {
        // In the compact layout the list gets no selected id, so no row shows as selected.
        val listSelectedId = if (isExpanded) selectedIdState.value else null
        // With unsaved changes, opening detail only sets the isDetailOpen flag and never calls
        // onOpenDetail.
        val openDetail: () -> Unit = remember(hasUnsavedChanges, isDetailOpen, onOpenDetail) {
            {
                if (hasUnsavedChanges) {
                    setDetailOpen(isDetailOpen, true)
                } else {
                    onOpenDetail()
                }
            }
        }
        // With unsaved changes, picking a different item is only recorded as pending instead of selected.
        val selectForDetail: (Long) -> Unit =
            remember(hasUnsavedChanges, selectedIdState, pendingSelectedIdState, viewModel) {
                { id ->
                    if (hasUnsavedChanges) {
                        val current = selectedIdState.value
                        // Re-picking the item already selected goes straight to select, since it
                        // loses no edits; a null current counts as a different item.
                        if (current == null || id != current) {
                            pendingSelectedIdState.value = id
                        } else {
                            viewModel.select(id)
                        }
                    } else {
                        viewModel.select(id)
                    }
                }
            }

        InventoryListPane(
            viewModel,
            listSelectedId,
            isExpanded,
            pendingSelectionId,
            onCloseDetail,
            openDetail,
            onAdd,
            selectForDetail,
            onRefresh,
            onOpenActions,
        )
    }
}

@Composable
private fun InventoryHomeDetail(
    selectedId: Long?,
    detailViewModel: InventoryDetailViewModel?,
    isExpanded: Boolean,
    onNavigateBack: () -> Unit,
    viewModel: InventoryListViewModel,
    onShowSnackbar: (String, String) -> Unit,
    onRequestDelete: () -> Unit,
) {
    // Nothing renders until both an id and a detail view model exist.
    val id = selectedId ?: return
    val vm = detailViewModel ?: return
    // Keying on id resets the detail screen's remembered state whenever a different item is shown.
    key(id) {
        InventoryDetailScreen(
            vm,
            !isExpanded,
            remember(isExpanded, onNavigateBack, viewModel) {
                {
                    // Back leaves via onNavigateBack when expanded; otherwise it clears the
                    // selection.
                    if (isExpanded) onNavigateBack() else viewModel.clearSelection()
                }
            },
            remember(viewModel) { viewModel::clearSelection },
            onShowSnackbar,
            onRequestDelete,
        )
    }
}

private fun revertAndSelect(
    detailViewModel: InventoryDetailViewModel?,
    viewModel: InventoryListViewModel,
    id: Long,
    pendingSelectedIdState: MutableState<Long?>,
) {
    // The pending id is cleared and edits reverted before selecting, so the new item opens with no
    // pending choice or unsaved edits.
    pendingSelectedIdState.value = null
    detailViewModel?.revert()
    viewModel.select(id)
}

private fun revertAndClose(
    detailViewModel: InventoryDetailViewModel?,
    onCloseDetail: () -> Unit,
    isDetailOpen: MutableState<Boolean>,
) {
    // The flag is lowered before reverting and closing.
    setDetailOpen(isDetailOpen, false)
    detailViewModel?.revert()
    onCloseDetail()
}
