/*
 * Stateless function object that calls validate on an image generation call's Background value.
 */
package com.openai.models.conversations.items

internal object ImageGenerationCallBackgroundValidate :
    (ConversationItem.ImageGenerationCall.Background) -> Unit {

    override fun invoke(it: ConversationItem.ImageGenerationCall.Background) {
        it.validate()
    }
}
