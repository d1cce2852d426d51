package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaTool.ImageGeneration.Svg

/**
 * Function object that calls validate on an image-generation Svg setting.
 */
internal object BetaToolImageGenerationValidateSvg : (Svg) -> Unit {

    override fun invoke(it: Svg) {
        it.validate()
    }
}
