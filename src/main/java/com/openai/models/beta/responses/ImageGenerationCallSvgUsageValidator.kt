/*
 * Checks an image generation call SvgUsage value by calling its validate method.
 */
package com.openai.models.beta.responses

private object ImageGenerationCallSvgUsageValidator :
    (BetaResponseInputItem.ImageGenerationCall.SvgUsage) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ImageGenerationCall.SvgUsage) {
        it.validate()
    }
}
