/*
 * Calls validate on an image generation call background and returns nothing; exceptions reach the
 * caller unchanged.
 */
package com.openai.models.responses

private object ImageGenerationCallBackgroundValidate :
    (ResponseOutputItem.ImageGenerationCall.Background) -> Unit {
    override fun invoke(it: ResponseOutputItem.ImageGenerationCall.Background) {
        it.validate()
    }
}
