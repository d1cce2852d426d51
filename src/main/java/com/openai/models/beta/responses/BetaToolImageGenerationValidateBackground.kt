package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaTool.ImageGeneration.Background

/**
 * Function object that runs validate on an image-generation Background and returns Unit.
 */
internal object BetaToolImageGenerationValidateBackground : (Background) -> Unit {

    override fun invoke(it: Background) {
        it.validate()
    }
}
