/*
 * Exposes the multi-agent config's own validate call as a passable function value.
 */
package com.openai.models.beta.agents

/** Validates the multi-agent configuration. */
internal object ValidateMultiAgentConfig : (MultiAgentConfigParam) -> Unit {

    override operator fun invoke(it: MultiAgentConfigParam) {
        it.validate()
    }
}
