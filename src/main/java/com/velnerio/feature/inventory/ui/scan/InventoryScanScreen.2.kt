/*
 * Renders the body of the inventory scan flow for one ScanStage inside an AnimatedContentScope,
 * reading the current ScanUiState through scanUiStateOf at each use. User actions go either to
 * InventoryScanViewModel or to MutableState flags for discard, unsaved-changes and
 * missing-provider prompts. No dialog is drawn here; the code only sets those flags to true, so
 * the caller must watch them. In Review, batch and editingKey decide between an editor for one
 * entry and the whole batch.
 */
package com.velnerio.feature.inventory.ui.scan

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.velnerio.core.ai.AiAccountState
import com.velnerio.core.scan.ScanProcessingView
import com.velnerio.feature.inventory.ui.common.InventoryAnalysisView
import com.velnerio.feature.inventory.ui.common.singleLoggedInProvider

// Stage content that switches between the start, processing, analyzing and review stages.
@Composable
private fun AnimatedStageContent(
    scanState: State<ScanUiState>,
    discardDialogOpen: MutableState<Boolean>,
    editingKeyState: MutableState<Long>,
    unsavedDialogOpen: MutableState<Boolean>,
    aiAccountState: State<AiAccountState>,
    snackbarHostState: SnackbarHostState,
    viewModel: InventoryScanViewModel,
    onEntryAction: (EntryEditAction, BatchEntry) -> Unit,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    scope: AnimatedContentScope,
    stage: ScanStage,
) = with(scope) {
    when (stage) {
        ScanStage.Start -> {
            // Start is held back by the unsaved prompt while hasUnsavedScan is true, so an unsaved
            // scan is not replaced silently. A chosen source skips that check and goes straight to
            // startScan.
            StartStage(
                phase = scanUiStateOf(scanState).phase,
                progress = scanUiStateOf(scanState).importProgress,
                onStart = {
                    if (scanUiStateOf(scanState).hasUnsavedScan) unsavedDialogOpen.value = true else onStart()
                },
                onSourceChosen = viewModel::startScan,
            )
        }
        ScanStage.Processing -> {
            // The frame's cancel only raises the unsaved prompt, while the inner view's cancel
            // calls cancelProcessing directly. With processing null, the frame shows with empty
            // content.
            FlowStage(onCancel = { unsavedDialogOpen.value = true }) { inner ->
                scanUiStateOf(scanState).processing?.let { processing ->
                    ScanProcessingView(
                        originalPath = processing.originalPath,
                        cleanPath = processing.cleanPath,
                        phase = processing.phase,
                        modifier = Modifier.padding(inner),
                        onCancel = viewModel::cancelProcessing,
                    )
                }
            }
        }
        ScanStage.Analyzing -> {
            // Cancelling the frame raises the unsaved prompt, as in Processing; each inner view
            // cancels through its own view-model call.
            FlowStage(onCancel = { unsavedDialogOpen.value = true }) { inner ->
                val batch = scanUiStateOf(scanState).batch
                // Only a batch whose total is above 1 shows batch progress. For example, total 3
                // shows BatchProgressView, while total 1, total 0 or a null batch falls back to
                // InventoryAnalysisView.
                if (batch != null && batch.total > 1) {
                    BatchProgressView(
                        batch = batch,
                        onCancel = viewModel::cancelBatch,
                        modifier = Modifier.padding(inner),
                    )
                } else {
                    InventoryAnalysisView(
                        step = scanUiStateOf(scanState).step,
                        viewingProvider = scanUiStateOf(scanState).analyzingProvider,
                        startedAt = scanUiStateOf(scanState).analysisStartedAt,
                        onCancel = viewModel::cancelAnalysis,
                        modifier = Modifier.padding(inner),
                    )
                }
            }
        }
        ScanStage.Review -> {
            val batch = scanUiStateOf(scanState).batch
            val openKey = scanUiStateOf(scanState).editingKey
            // openEntry is non-null only when batch and editingKey are both set and batch.entry
            // returns an entry for that key.
            val openEntry = if (batch != null && openKey != null) batch.entry(openKey) else null
            // With a null batch, the Review stage renders nothing.
            if (batch != null) {
                if (openEntry != null) {
                    // onSaveKey hands the open entry's key to setEditingKey with editingKeyState.
                    // onClose delegates to closeEntryOrPrompt.
                    EntryEditorStage(
                        scanState = scanUiStateOf(scanState),
                        batch = batch,
                        entry = openEntry,
                        accountState = aiAccountStateOf(aiAccountState),
                        snackbarHostState = snackbarHostState,
                        viewModel = viewModel,
                        onClose = { closeEntryOrPrompt(viewModel, scanState, unsavedDialogOpen) },
                        onDiscard = { discardDialogOpen.value = true },
                        onSaveKey = { setEditingKey(editingKeyState, openEntry.key) },
                        onEntryAction = onEntryAction,
                        onCancel = onCancel,
                    )
                } else {
                    // BatchStage gets no open entry; its unsaved and discard callbacks only raise
                    // the matching prompts.
                    BatchStage(
                        scanState = scanUiStateOf(scanState),
                        batch = batch,
                        accountState = aiAccountStateOf(aiAccountState),
                        snackbarHostState = snackbarHostState,
                        viewModel = viewModel,
                        onUnsaved = { unsavedDialogOpen.value = true },
                        onDiscard = { discardDialogOpen.value = true },
                        onEntryAction = onEntryAction,
                        onCancel = onCancel,
                    )
                }
            }
        }
    }
}

// Closes the open entry, or asks about unsaved changes when no entry is open.
private fun closeEntryOrPrompt(
    viewModel: InventoryScanViewModel,
    scanState: State<ScanUiState>,
    unsavedDialogOpen: MutableState<Boolean>,
) {
    // Branches on openEntryKey, not on editingKey, which the Review stage uses to pick the editor.
    if (scanUiStateOf(scanState).openEntryKey != null) {
        viewModel.closeEntry()
    } else {
        unsavedDialogOpen.value = true
    }
}

/**
 * Re-analyzes every entry with the provider from singleLoggedInProvider, or raises
 * providerMissingOpen instead.
 */
private fun reanalyzeAllOrPrompt(
    viewModel: InventoryScanViewModel,
    aiAccountState: State<AiAccountState>,
    providerMissingOpen: MutableState<Boolean>,
) {
    when (val meta = singleLoggedInProvider(aiAccountStateOf(aiAccountState))) {
        // A null result makes no view-model call; only the flag is set.
        null -> providerMissingOpen.value = true
        else -> viewModel.reanalyzeAll(meta)
    }
}
