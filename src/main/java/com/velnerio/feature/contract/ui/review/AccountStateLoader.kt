package com.velnerio.feature.contract.ui.review

import com.velnerio.core.ai.AiAccountState

import kotlinx.coroutines.flow.first

/** Attend que l'état du compte IA soit chargé. */
internal class AccountStateLoader(
    private val model: ContractReviewViewModel,
) {
    /**
     * Suspends until the first state with loaded set. It never returns if loading never completes.
     */
    suspend fun load(): AiAccountState = model.ai.state.first { it.loaded }
}
