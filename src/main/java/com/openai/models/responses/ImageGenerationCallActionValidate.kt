/*
 * Calls validate on an image generation call action; anything that call throws passes to the
 * caller.
 */
package com.openai.models.responses

private object ImageGenerationCallActionValidate :
    (ResponseOutputItem.ImageGenerationCall.Action) -> Unit {
    override fun invoke(it: ResponseOutputItem.ImageGenerationCall.Action) {
        it.validate()
    }
}
