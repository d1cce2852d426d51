package com.openai.models.beta.agents

/**
 * Checks a reasoning setting through its own validate call; any thrown error propagates.
 */
internal object BodyValidateReasoning : (AgentReasoningParam) -> Unit {
    override fun invoke(source: AgentReasoningParam) {
        source.validate()
    }
}
