/*
 * Calls validate on an image generation call SVG usage value; exceptions from that call are not
 * caught here.
 */
package com.openai.models.responses

private object ImageGenerationCallSvgUsageValidate :
    (ResponseOutputItem.ImageGenerationCall.SvgUsage) -> Unit {
    override fun invoke(it: ResponseOutputItem.ImageGenerationCall.SvgUsage) {
        it.validate()
    }
}
