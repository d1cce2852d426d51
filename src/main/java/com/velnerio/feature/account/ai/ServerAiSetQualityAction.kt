/*
 * Passes a chosen analysis quality to the view model, which hands it to the AI service.
 */
package com.velnerio.feature.account.ai

import com.velnerio.core.ai.AnalysisQuality

internal class ServerAiSetQualityAction(private val viewModel: ServerAiViewModel) : Function1<AnalysisQuality, Unit> {
    override fun invoke(q: AnalysisQuality) {
        viewModel.setQuality(q)
    }
}
