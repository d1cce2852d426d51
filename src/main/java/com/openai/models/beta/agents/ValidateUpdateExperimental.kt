/*
 * Lets the experimental settings' validate check travel as a plain function object.
 */
package com.openai.models.beta.agents

/** Validates the experimental settings. */
internal object ValidateUpdateExperimental : (AgentUpdateParams.Experimental) -> Unit {

    override operator fun invoke(it: AgentUpdateParams.Experimental) {
        it.validate()
    }
}
