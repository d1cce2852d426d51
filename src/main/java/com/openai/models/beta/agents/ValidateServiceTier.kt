/*
 * Exposes the service tier's own validate call as a function returning nothing.
 */
package com.openai.models.beta.agents

/** Validates the service tier. */
internal object ValidateServiceTier : (AgentUpdateParams.ServiceTier) -> Unit {

    override operator fun invoke(it: AgentUpdateParams.ServiceTier) {
        it.validate()
    }
}
