/*
 * Closed set of outcomes for loading one contract, where only Found carries data.
 */
package com.velnerio.feature.contract.ui.detail

import com.velnerio.feature.contract.data.ContractRecord

internal sealed interface Loaded {
    data object Loading : Loaded
    data object Missing : Loaded
    /**
     * These fields match record and imageAvailable in ContractDetailUiState.
     */
    data class Found(val record: ContractRecord, val imageAvailable: Boolean) : Loaded
    data object Failed : Loaded
}
