/*
 * Calls validate on an image generation call output format; exceptions from that call reach the
 * caller.
 */
package com.openai.models.responses

private object ImageGenerationCallOutputFormatValidate :
    (ResponseOutputItem.ImageGenerationCall.OutputFormat) -> Unit {
    override fun invoke(it: ResponseOutputItem.ImageGenerationCall.OutputFormat) {
        it.validate()
    }
}
