package com.openai.models.beta.agents

/**
 * Checks the metadata through its own validate call; any thrown error propagates.
 */
internal object BodyValidateMetadata : (AgentCreateParams.Metadata) -> Unit {
    override fun invoke(source: AgentCreateParams.Metadata) {
        source.validate()
    }
}
