/*
 * Emits one home state that is marked as errored and no longer loading.
 */
package com.velnerio.feature.contract.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun emitErrorState(collector: FlowCollector<ContractHomeUiState>, error: Throwable) {
    collector.emit(ContractHomeUiState(loading = false, error = true))
}
