/*
 * Calls validate on an image generation call error and passes any exception through.
 */
package com.openai.models.responses

private object ImageGenerationCallErrorValidate :
    (ResponseOutputItem.ImageGenerationCall.Error) -> Unit {
    override fun invoke(it: ResponseOutputItem.ImageGenerationCall.Error) {
        it.validate()
    }
}
