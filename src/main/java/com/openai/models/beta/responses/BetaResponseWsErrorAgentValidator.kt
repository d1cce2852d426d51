/*
 * Exposes the agent's own validate call as a single (Agent) -> Unit function object, usable only
 * within this file.
 */
package com.openai.models.beta.responses

private object BetaResponseWsErrorAgentValidator :
    Function1<BetaResponsesServerEvent.BetaResponseWsError.Agent, Unit> {

    override fun invoke(it: BetaResponsesServerEvent.BetaResponseWsError.Agent) {
        it.validate()
    }
}
