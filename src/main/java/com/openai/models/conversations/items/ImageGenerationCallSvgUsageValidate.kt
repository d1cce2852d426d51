/*
 * Stateless singleton that runs validate on the given SvgUsage value.
 */
package com.openai.models.conversations.items

internal object ImageGenerationCallSvgUsageValidate :
    (ConversationItem.ImageGenerationCall.SvgUsage) -> Unit {

    override fun invoke(it: ConversationItem.ImageGenerationCall.SvgUsage) {
        it.validate()
    }
}
