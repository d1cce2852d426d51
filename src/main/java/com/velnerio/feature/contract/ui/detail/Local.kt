/*
 * Subset of ContractDetailUiState fields, with the same names and defaults except for a nullable
 * draft.
 */
package com.velnerio.feature.contract.ui.detail

import com.velnerio.feature.contract.domain.ContractDraft

internal data class Local(
    val draft: ContractDraft? = null,
    val saving: Boolean = false,
    val justSaved: Boolean = false,
    val deleting: Boolean = false,
    val deleted: Boolean = false,
    val savingImage: Boolean = false,
    val message: String? = null,
)
