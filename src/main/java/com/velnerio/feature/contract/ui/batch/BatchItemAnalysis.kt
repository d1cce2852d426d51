/*
 * Analyzes one batch item by handing its image path to the shared contract analyzer.
 */
package com.velnerio.feature.contract.ui.batch

import com.velnerio.feature.contract.domain.BatchItem
import com.velnerio.feature.contract.domain.BatchStage
import com.velnerio.feature.contract.ui.common.AnalysisOutcome
import com.velnerio.feature.contract.ui.common.ContractAnalyzer

/**
 * The provider, which may be null, and the stage callback are passed through unchanged, and the
 * analyzer's outcome is returned as is.
 */
suspend fun analyzeBatchItem(
    analyzer: ContractAnalyzer,
    item: BatchItem,
    provider: String?,
    onStage: (BatchStage) -> Unit,
): AnalysisOutcome = analyzer.analyze(
    imagePath = item.imagePath,
    provider = provider,
    onStage = onStage,
)
