/*
 * Exposes a tool search call status's own validate call as a function value.
 */
package com.openai.models.beta.responses

private object ToolSearchCallStatusValidator : (BetaResponseInputItem.ToolSearchCall.Status) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ToolSearchCall.Status) {
        it.validate()
    }
}
