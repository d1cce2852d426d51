package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaTool.ImageGeneration.Moderation

/**
 * Function object that runs validate on an image-generation Moderation and returns Unit.
 */
internal object BetaToolImageGenerationValidateModeration : (Moderation) -> Unit {

    override fun invoke(it: Moderation) {
        it.validate()
    }
}
