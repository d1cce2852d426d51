package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaTool.ImageGeneration.Svg.Reasoning.BetaReasoningEffortEnum

/**
 * Function object that calls validate on the BetaReasoningEffortEnum nested in an image-generation
 * Svg reasoning setting, returning Unit.
 */
internal object BetaToolImageGenerationSvgReasoningValidateEffort :
    (BetaReasoningEffortEnum) -> Unit {

    override fun invoke(it: BetaReasoningEffortEnum) {
        it.validate()
    }
}
