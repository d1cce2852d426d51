/*
 * Calls validate on the moderation details of an image generation call error; anything it throws
 * goes to the caller.
 */
package com.openai.models.responses

private object ImageGenerationCallErrorModerationValidate :
    (ResponseOutputItem.ImageGenerationCall.Error.ModerationDetails) -> Unit {
    override fun invoke(it: ResponseOutputItem.ImageGenerationCall.Error.ModerationDetails) {
        it.validate()
    }
}
