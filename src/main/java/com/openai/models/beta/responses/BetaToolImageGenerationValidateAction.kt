package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaTool.ImageGeneration.Action

/**
 * Function object that runs validate on an image-generation Action and returns Unit.
 */
internal object BetaToolImageGenerationValidateAction : (Action) -> Unit {

    override fun invoke(it: Action) {
        it.validate()
    }
}
