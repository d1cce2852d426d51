/*
 * Checks an image generation call OutputFormat by invoking its validate method; any failure
 * propagates unchanged.
 */
package com.openai.models.beta.responses

private object ImageGenerationCallOutputFormatValidator :
    (BetaResponseInputItem.ImageGenerationCall.OutputFormat) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ImageGenerationCall.OutputFormat) {
        it.validate()
    }
}
