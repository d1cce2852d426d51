/*
 * Exposes a shell call agent's own validate call as a reusable function value.
 */
package com.openai.models.beta.responses

private object ShellCallAgentValidator : (BetaResponseInputItem.ShellCall.Agent) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ShellCall.Agent) {
        it.validate()
    }
}
