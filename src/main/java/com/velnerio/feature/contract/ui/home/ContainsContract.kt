/*
 * True when any of the state's contracts has the given id.
 */
package com.velnerio.feature.contract.ui.home

internal suspend fun containsContract(state: ContractHomeUiState, contractId: Long): Boolean =
    state.allContracts.any { it.id == contractId }
