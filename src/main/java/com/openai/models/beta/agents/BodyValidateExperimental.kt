package com.openai.models.beta.agents

/**
 * Checks an experimental setting through its own validate call; any thrown error propagates.
 */
internal object BodyValidateExperimental : (AgentCreateParams.Experimental) -> Unit {
    override fun invoke(source: AgentCreateParams.Experimental) {
        source.validate()
    }
}
