/*
 * Calls validate on an image generation call quality value and returns nothing; anything thrown
 * propagates.
 */
package com.openai.models.responses

private object ImageGenerationCallQualityValidate :
    (ResponseOutputItem.ImageGenerationCall.Quality) -> Unit {
    override fun invoke(it: ResponseOutputItem.ImageGenerationCall.Quality) {
        it.validate()
    }
}
