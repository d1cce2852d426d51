/*
 * Stateless function object that delegates to the OutputFormat's validate method and returns Unit.
 */
package com.openai.models.conversations.items

internal object ImageGenerationCallOutputFormatValidate :
    (ConversationItem.ImageGenerationCall.OutputFormat) -> Unit {

    override fun invoke(it: ConversationItem.ImageGenerationCall.OutputFormat) {
        it.validate()
    }
}
