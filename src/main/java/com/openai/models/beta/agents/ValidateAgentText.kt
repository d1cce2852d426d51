/*
 * Wraps the text param's validate call as a passable function value.
 */
package com.openai.models.beta.agents

/** Validates the text configuration. */
internal object ValidateAgentText : (AgentTextParam) -> Unit {

    override operator fun invoke(it: AgentTextParam) {
        it.validate()
    }
}
