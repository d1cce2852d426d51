/*
 * Checks an image generation call Error by invoking its validate method; failures propagate
 * unchanged.
 */
package com.openai.models.beta.responses

private object ImageGenerationCallErrorValidator :
    (BetaResponseInputItem.ImageGenerationCall.Error) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ImageGenerationCall.Error) {
        it.validate()
    }
}
