package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaTool.ImageGeneration.InputImageMask

/**
 * Function object that calls validate on an image-generation InputImageMask value and returns
 * nothing.
 */
internal object BetaToolImageGenerationValidateInputImageMask : (InputImageMask) -> Unit {

    override fun invoke(it: InputImageMask) {
        it.validate()
    }
}
