/*
 * Checks a LocalShellCall Agent by calling its validate method, returning Unit.
 */
package com.openai.models.beta.responses

private object LocalShellCallAgentValidator :
    (BetaResponseInputItem.LocalShellCall.Agent) -> Unit {

    override fun invoke(it: BetaResponseInputItem.LocalShellCall.Agent) {
        it.validate()
    }
}
