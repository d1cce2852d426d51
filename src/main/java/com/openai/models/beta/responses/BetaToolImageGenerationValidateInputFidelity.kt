package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaTool.ImageGeneration.InputFidelity

/**
 * Function object that calls validate on an image-generation InputFidelity value and returns
 * nothing.
 */
internal object BetaToolImageGenerationValidateInputFidelity : (InputFidelity) -> Unit {

    override fun invoke(it: InputFidelity) {
        it.validate()
    }
}
