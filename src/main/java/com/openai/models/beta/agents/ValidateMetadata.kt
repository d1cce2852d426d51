/*
 * Exposes the metadata's own validate call as a single-argument function value.
 */
package com.openai.models.beta.agents

/** Validates the metadata. */
internal object ValidateMetadata : (AgentUpdateParams.Metadata) -> Unit {

    override operator fun invoke(it: AgentUpdateParams.Metadata) {
        it.validate()
    }
}
