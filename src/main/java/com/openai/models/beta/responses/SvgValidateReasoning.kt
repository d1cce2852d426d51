/*
 * A function object that validates an SVG reasoning setting by calling the setting's own validate
 * method.
 */
package com.openai.models.beta.responses

private object SvgValidateReasoning :
    (BetaResponseToolSearchOutputItemParam.Tool.ImageGeneration.Svg.Reasoning) -> Unit {

    override fun invoke(t: BetaResponseToolSearchOutputItemParam.Tool.ImageGeneration.Svg.Reasoning) {
        t.validate()
    }
}
