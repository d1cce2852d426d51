package com.openai.models.beta.agents

/**
 * Checks a multi-agent config through its own validate call; any thrown error propagates.
 */
internal object BodyValidateMultiAgentConfig : (MultiAgentConfigParam) -> Unit {
    override fun invoke(source: MultiAgentConfigParam) {
        source.validate()
    }
}
