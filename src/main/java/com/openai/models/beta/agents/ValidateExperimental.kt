/*
 * A function object that runs validate on an agent's Experimental settings and returns Unit.
 */
package com.openai.models.beta.agents

internal object ValidateExperimental : (AgentSession.Agent.Experimental) -> Unit {

    override fun invoke(it: AgentSession.Agent.Experimental) {
        it.validate()
    }
}
