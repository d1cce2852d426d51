/*
 * Wraps the reasoning param's own validate call as a passable function value.
 */
package com.openai.models.beta.agents

/** Validates the reasoning configuration. */
internal object ValidateAgentReasoning : (AgentReasoningParam) -> Unit {

    override operator fun invoke(it: AgentReasoningParam) {
        it.validate()
    }
}
