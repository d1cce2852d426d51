/*
 * Checks an image generation call Quality value by calling its validate method.
 */
package com.openai.models.beta.responses

private object ImageGenerationCallQualityValidator :
    (BetaResponseInputItem.ImageGenerationCall.Quality) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ImageGenerationCall.Quality) {
        it.validate()
    }
}
