/*
 * Models three outcomes of an inventory analysis: a parsed extraction carrying provider, model,
 * raw JSON and elapsed milliseconds; an AiError failure; or no provider.
 */
package com.velnerio.feature.inventory.ai

import com.velnerio.core.ai.AiError
import com.velnerio.core.ai.AiProvider

sealed interface AnalysisOutcome {
    data class Success(
        val extraction: InventoryExtraction,
        val provider: AiProvider,
        val model: String,
        val rawJson: String,
        val elapsedMillis: Long,
    ) : AnalysisOutcome

    data class Failure(val error: AiError) : AnalysisOutcome

    data object NoProvider : AnalysisOutcome
}
