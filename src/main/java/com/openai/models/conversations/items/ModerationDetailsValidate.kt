/*
 * Calls validate on the image generation Error's ModerationDetails value and returns Unit.
 */
package com.openai.models.conversations.items

internal object ModerationDetailsValidate :
    (ConversationItem.ImageGenerationCall.Error.ModerationDetails) -> Unit {

    override fun invoke(it: ConversationItem.ImageGenerationCall.Error.ModerationDetails) {
        it.validate()
    }
}
