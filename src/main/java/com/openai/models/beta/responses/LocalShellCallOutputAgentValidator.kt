/*
 * Checks a LocalShellCallOutput Agent by calling its validate method; errors propagate.
 */
package com.openai.models.beta.responses

private object LocalShellCallOutputAgentValidator :
    (BetaResponseInputItem.LocalShellCallOutput.Agent) -> Unit {

    override fun invoke(it: BetaResponseInputItem.LocalShellCallOutput.Agent) {
        it.validate()
    }
}
