/*
 * Holds one contract analysis outcome, either a successful read or a batch failure, so callers can
 * branch exhaustively with when.
 */
package com.velnerio.feature.contract.ui.common

import com.velnerio.feature.contract.domain.BatchFailure
import com.velnerio.feature.contract.domain.ContractAiResult

sealed interface AnalysisOutcome {
    data class Read(
        val result: ContractAiResult,
        val provider: String?,
        val model: String?,
        val rawJson: String?,
    ) : AnalysisOutcome

    data class Failed(val failure: BatchFailure) : AnalysisOutcome
}
