package com.openai.models.beta.agents

/**
 * Checks a text setting through its own validate call; any thrown error propagates.
 */
internal object BodyValidateText : (AgentTextParam) -> Unit {
    override fun invoke(source: AgentTextParam) {
        source.validate()
    }
}
