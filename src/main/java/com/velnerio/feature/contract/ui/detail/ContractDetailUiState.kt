/*
 * Immutable snapshot of the contract detail screen: status flags, the loaded record, an editable
 * draft and an optional message.
 */
package com.velnerio.feature.contract.ui.detail

import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.domain.ContractDraft

/**
 * The defaults describe a screen that is still loading, with an empty draft and no record.
 */
data class ContractDetailUiState(
    val loading: Boolean = true,
    val notFound: Boolean = false,
    val record: ContractRecord? = null,
    val imageAvailable: Boolean = false,
    val draft: ContractDraft = ContractDraft(),
    val dirty: Boolean = false,
    val saving: Boolean = false,
    val justSaved: Boolean = false,
    val deleting: Boolean = false,
    val deleted: Boolean = false,
    val savingImage: Boolean = false,
    val message: String? = null,
)
