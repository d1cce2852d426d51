/*
 * Calls the given Error's own validate method; the object itself holds no state.
 */
package com.openai.models.conversations.items

internal object ImageGenerationCallErrorValidate :
    (ConversationItem.ImageGenerationCall.Error) -> Unit {

    override fun invoke(it: ConversationItem.ImageGenerationCall.Error) {
        it.validate()
    }
}
