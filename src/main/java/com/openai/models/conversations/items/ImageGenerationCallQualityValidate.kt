/*
 * Calls validate on the given Quality value and returns Unit.
 */
package com.openai.models.conversations.items

internal object ImageGenerationCallQualityValidate :
    (ConversationItem.ImageGenerationCall.Quality) -> Unit {

    override fun invoke(it: ConversationItem.ImageGenerationCall.Quality) {
        it.validate()
    }
}
