/*
 * Encodes each review snapshot to JSON off the main thread and stores it in the saved state
 * handle, unless the review was discarded or already saved.
 */
package com.velnerio.feature.contract.ui.review

import com.velnerio.core.common.appJson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** Enregistre l'instantané dans le SavedStateHandle, sauf s'il est abandonné ou déjà sauvegardé. */
internal class SnapshotCollector(
    private val model: ContractReviewViewModel,
) : FlowCollector<ReviewSnapshot?> {
    override suspend fun emit(snapshot: ReviewSnapshot?) {
        val encoded = withContext(Dispatchers.Default) {
            // A null snapshot makes the !! throw, and runCatching turns that into null, so nothing
            // is stored.
            runCatching { appJson.encodeToString(ReviewSnapshot.serializer(), snapshot!!) }.getOrNull()
        }
        // The state is read again after encoding because it may have changed while the work ran on
        // the other thread.
        val current = model._state.value
        if (encoded == null || current.discarded || current.savedId != null) {
            return
        }
        model.savedStateHandle["contract.review.snapshot"] = encoded
    }
}
