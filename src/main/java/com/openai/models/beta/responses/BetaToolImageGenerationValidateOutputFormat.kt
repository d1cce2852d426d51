package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaTool.ImageGeneration.OutputFormat

/**
 * Function object that calls validate on an image-generation OutputFormat value and returns
 * nothing.
 */
internal object BetaToolImageGenerationValidateOutputFormat : (OutputFormat) -> Unit {

    override fun invoke(it: OutputFormat) {
        it.validate()
    }
}
