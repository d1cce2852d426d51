/*
 * A function object that runs validate on an agent's Compaction and returns Unit.
 */
package com.openai.models.beta.agents

internal object ValidateCompaction : (AgentSession.Agent.Compaction) -> Unit {

    override fun invoke(it: AgentSession.Agent.Compaction) {
        it.validate()
    }
}
