package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaTool.ImageGeneration.Complexity

/**
 * Function object that runs validate on an image-generation Complexity and returns Unit.
 */
internal object BetaToolImageGenerationValidateComplexity : (Complexity) -> Unit {

    override fun invoke(it: Complexity) {
        it.validate()
    }
}
