/*
 * Calls validate on the given image generation call Action, as a reusable function object.
 */
package com.openai.models.conversations.items

internal object ImageGenerationCallActionValidate :
    (ConversationItem.ImageGenerationCall.Action) -> Unit {

    override fun invoke(it: ConversationItem.ImageGenerationCall.Action) {
        it.validate()
    }
}
