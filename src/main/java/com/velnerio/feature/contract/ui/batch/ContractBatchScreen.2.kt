package com.velnerio.feature.contract.ui.batch

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.ui.components.FlexWindowInsets
import com.velnerio.core.ui.components.WindowWidthClass
import com.velnerio.core.ui.theme.FlexColors
import com.velnerio.core.ui.theme.FlexV3
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.domain.BatchItem
import com.velnerio.feature.contract.domain.DraftEdit
import com.velnerio.feature.contract.ui.common.ContractReviewModeState

private fun boolValueOf(state: MutableState<Boolean>): Boolean = state.value

private fun setBoolValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun retryTargetOf(state: MutableState<Int?>): Int? = state.value

private fun selectedFieldOf(state: MutableState<ContractField?>): ContractField? = state.value

/**
 * Back is ignored entirely while canLeave is false; with unsaved work it opens the confirmation
 * dialog instead of leaving.
 */
private fun onBackRequested(onBack: () -> Unit, uiState: State<BatchUiState>, unsavedDialog: MutableState<Boolean>) {
    if (batchUiStateOf(uiState).canLeave) {
        if (batchUiStateOf(uiState).hasUnsaved) {
            setBoolValue(unsavedDialog, true)
        } else {
            onBack()
        }
    }
}

// Re-running OCR would drop manual edits, so ask first in that case.
private fun retryItem(model: ContractBatchViewModel, pendingRetry: MutableState<Int?>, item: BatchItem) {
    if (item.wouldLoseEdits) {
        setPendingRetry(pendingRetry, item.id)
    } else {
        model.retry(item.id)
    }
}

@Composable
private fun batchListSection(
    onBack: () -> Unit,
    model: ContractBatchViewModel,
    onOpenAiAccount: () -> Unit,
    uiState: State<BatchUiState>,
    aiState: State<AiAccountState>,
) {
    BatchListPane(
        uiState = batchUiStateOf(uiState),
        aiState = aiAccountStateOf(aiState),
        onBack = onBack,
        onOpen = { i -> model.open(i) },
        onRetryAll = { prompt -> model.retryFailed(prompt) },
        onOpenAiAccount = onOpenAiAccount,
        onSaveAll = { model.saveAll() })
}

@Composable
private fun batchEditorSection(
    wwc: WindowWidthClass,
    model: ContractBatchViewModel,
    selectedField: MutableState<ContractField?>,
    reviewMode: ContractReviewModeState,
    pendingRetry: MutableState<Int?>,
    onOpenImage: (String) -> Unit,
    uiState: State<BatchUiState>,
) {
    val item = batchUiStateOf(uiState).openItem
    // With no open item, the editor pane is not drawn at all.
    if (item != null) {
        val total = batchUiStateOf(uiState).items.size
        BatchEditorPane(
            item = item,
            total = total,
            expanded = wwc.isExpanded,
            allowEditing = !batchUiStateOf(uiState).saving && batchUiStateOf(uiState).savedCount == null,
            showAdvanceNav = item.savedId == null,
            onClose = { model.closeEditor() },
            onField = { field -> setSelectedField(selectedField, field) },
            onConfirm = { field -> model.confirm(item.id, field) },
            onRegion = { field, r -> model.setRegion(item.id, field, r) },
            reviewMode = reviewMode,
            onReocr = { retryItem(model, pendingRetry, item) },
            onSkip = { model.skip(item.id) },
            onInclude = { model.include(item.id) },
            onSaveNext = { model.openNext(item.id) },
            onOpenImage = { onOpenImage(item.imagePath) }
        )
    }
}

/**
 * A null savedCount means nothing has been saved yet, so onSaved fires only after a save has
 * produced a count.
 */
private fun reportSaved(onSaved: (Int, List<String>) -> Unit, uiState: State<BatchUiState>) {
    val count = batchUiStateOf(uiState).savedCount
    if (count != null) onSaved(count, batchUiStateOf(uiState).savedNames)
}

private fun applyEdit(model: ContractBatchViewModel, item: BatchItem, selectedField: MutableState<ContractField?>, edit: DraftEdit) {
    model.edit(item.id, edit)
    // Clearing the selection after the edit leaves no field selected once the change is applied.
    setSelectedField(selectedField, null)
}

/**
 * The dialog is hidden before the discard, so it closes whatever the view model does next.
 */
private fun discardEdits(model: ContractBatchViewModel, unsavedDialog: MutableState<Boolean>) {
    setBoolValue(unsavedDialog, false)
    model.discard()
}

/**
 * Clearing the pending retry first closes the confirmation, so it is not shown again for this
 * retry.
 */
private fun retryFromFailure(model: ContractBatchViewModel, id: Int, pendingRetry: MutableState<Int?>) {
    setPendingRetry(pendingRetry, null)
    model.retry(id)
}

@Composable
private fun BatchListPane(
    uiState: BatchUiState,
    aiState: AiAccountState,
    onBack: () -> Unit,
    onOpen: (Int) -> Unit,
    onRetryAll: (prompt: String?) -> Unit,
    onOpenAiAccount: () -> Unit,
    onSaveAll: () -> Unit,
) {
    val gutter = FlexV3.screenGutter
    Scaffold(topBar = { batchListTopBar(uiState, onBack) }, bottomBar = { batchListBottomBar(uiState, onSaveAll) },
        containerColor = FlexColors.Grey100, contentWindowInsets = FlexWindowInsets.systemBars) { inner ->
        batchListBody(gutter, uiState, aiState, onRetryAll, onOpenAiAccount, onOpen, inner)
    }
}
