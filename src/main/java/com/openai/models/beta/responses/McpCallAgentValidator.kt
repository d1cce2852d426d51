/*
 * Checks an McpCall Agent by calling its validate method, returning Unit.
 */
package com.openai.models.beta.responses

private object McpCallAgentValidator : (BetaResponseInputItem.McpCall.Agent) -> Unit {

    override fun invoke(it: BetaResponseInputItem.McpCall.Agent) {
        it.validate()
    }
}
