/*
 * Exposes a tool search call execution's own validate call as a reusable function value.
 */
package com.openai.models.beta.responses

private object ToolSearchCallExecutionValidator : (BetaResponseInputItem.ToolSearchCall.Execution) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ToolSearchCall.Execution) {
        it.validate()
    }
}
