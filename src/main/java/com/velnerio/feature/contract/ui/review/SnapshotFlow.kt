/*
 * Maps each review UI state to a snapshot that can be restored, emitting null whenever the state
 * should not be kept, so the collector can skip it.
 */
package com.velnerio.feature.contract.ui.review

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotFlow(
    private val source: Flow<ReviewUiState>,
) : Flow<ReviewSnapshot?> {
    override suspend fun collect(collector: FlowCollector<ReviewSnapshot?>) {
        source.collect { state ->
            val snapshot =
                if (state.phase != ReviewPhase.Ready || state.discarded || state.savedId != null) {
                    // For a state that is not Ready, was discarded or was already saved, this
                    // emits null instead of skipping, so every source state gives exactly one
                    // emission.
                    null
                } else {
                    // Copies the restorable fields; the AI provider is kept by its name and stays
                    // null when there is none.
                    ReviewSnapshot(
                        draft = state.draft,
                        aiDraft = state.aiDraft,
                        needsCheck = state.needsCheck,
                        hints = state.hints,
                        regions = state.regions,
                        touched = state.touched,
                        aiProvider = state.aiProvider?.name,
                        aiModel = state.aiModel,
                        rawAiJson = state.rawAiJson,
                        looksLikeContract = state.looksLikeContract,
                        notice = state.notice,
                        memberPrefill = state.memberPrefill,
                    )
                }
            collector.emit(snapshot)
        }
    }
}
