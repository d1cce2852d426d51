package com.velnerio.feature.contract.ui.batch

import com.velnerio.feature.contract.domain.BatchFailure
import com.velnerio.feature.contract.domain.BatchItem
import com.velnerio.feature.contract.domain.BatchProgress
import com.velnerio.feature.contract.domain.BatchStatus
import com.velnerio.feature.contract.domain.ContractBatch

/**
 * State of the multi-photo contract batch: the list of items, the open
 * item, the result of a successful save, and the discard flag. The per-item
 * logic lives in [com.velnerio.feature.contract.domain.ContractBatch].
 */
data class BatchUiState(
    val items: List<BatchItem> = emptyList(),
    val progress: BatchProgress = ContractBatch.progress(emptyList()),
    /** Id of the currently open item; null = none. */
    val openId: Int? = null,
    val saving: Boolean = false,
    /** Non-null after a successful save. */
    val savedCount: Int? = null,
    val savedNames: List<String> = emptyList(),
    /** Ids of items pending a skip confirmation; null = no confirmation. */
    val confirmSkipIds: List<Int>? = null,
    /** The user chose to discard the in-progress batch. */
    val discarded: Boolean = false,
    /** Processing finished before the state was restored. */
    val finishedBeforeRestore: Boolean = false,
    /** Message to show, if any. */
    val message: String? = null,
) {
    /**
     * If openId names an item no longer in the list, this is null rather than an error.
     */
    val openItem: BatchItem? get() = openId?.let { id -> items.firstOrNull { it.id == id } }
    /**
     * Recomputed from items on every read and not part of equals or copy.
     */
    val blockingFailure: BatchFailure? get() = ContractBatch.blockingFailure(items)

    /**
     * Items a save would actually write: not yet saved, not skipped, and
     * marked to be saved.
     */
    val saveableCount: Int get() = items.count {
        // An item that already has a savedId is never counted again, so a retry writes only what
        // is still missing.
        it.savedId == null && it.status != BatchStatus.Skipped && it.willSave
    }

    /** Save is available only when processing is idle and nothing is being or has been saved. */
    val canSave get() = !progress.active && !saving && savedCount == null && saveableCount > 0

    /**
     * Read from progress, not counted from items.
     */
    val failedCount get() = progress.failed

    /**
     * Skipped items also count as unsaved here because they never get a savedId, but once any save
     * succeeds this is false no matter what remains.
     */
    val hasUnsaved get() = savedCount == null && items.any { it.savedId == null }

    /** The screen may be left without a discard confirmation. */
    val canLeave get() = !saving && savedCount == null && !discarded
}
