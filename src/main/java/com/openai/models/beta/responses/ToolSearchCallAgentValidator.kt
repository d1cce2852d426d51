/*
 * Exposes a tool search call agent's own validate call as a function value.
 */
package com.openai.models.beta.responses

private object ToolSearchCallAgentValidator : (BetaResponseInputItem.ToolSearchCall.Agent) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ToolSearchCall.Agent) {
        it.validate()
    }
}
