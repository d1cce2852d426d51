/*
 * Exposes a shell call output agent's own validate call as a function value.
 */
package com.openai.models.beta.responses

private object ShellCallOutputAgentValidator : (BetaResponseInputItem.ShellCallOutput.Agent) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ShellCallOutput.Agent) {
        it.validate()
    }
}
