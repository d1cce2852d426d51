package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaTool.ImageGeneration.Svg.Reasoning

/**
 * Function object that calls validate on the Reasoning value of an image-generation Svg.
 */
internal object BetaToolImageGenerationSvgValidateReasoning : (Reasoning) -> Unit {

    override fun invoke(it: Reasoning) {
        it.validate()
    }
}
