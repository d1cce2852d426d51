package com.openai.models.beta.agents

/**
 * Checks a service tier through its own validate call; any thrown error propagates.
 */
internal object BodyValidateServiceTier : (AgentCreateParams.ServiceTier) -> Unit {
    override fun invoke(source: AgentCreateParams.ServiceTier) {
        source.validate()
    }
}
