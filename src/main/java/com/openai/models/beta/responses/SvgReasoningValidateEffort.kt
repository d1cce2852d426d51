/*
 * A function object that validates an SVG reasoning effort value by calling its own validate
 * method, and returns nothing.
 */
package com.openai.models.beta.responses

private object SvgReasoningValidateEffort :
    (BetaResponseToolSearchOutputItemParam.Tool.ImageGeneration.Svg.Reasoning.BetaReasoningEffortEnum) -> Unit {

    override fun invoke(t: BetaResponseToolSearchOutputItemParam.Tool.ImageGeneration.Svg.Reasoning.BetaReasoningEffortEnum) {
        t.validate()
    }
}
