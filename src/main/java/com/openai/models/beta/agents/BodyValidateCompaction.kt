package com.openai.models.beta.agents

/**
 * Checks a compaction setting through its own validate call; any thrown error propagates.
 */
internal object BodyValidateCompaction : (AgentCreateParams.Compaction) -> Unit {
    override fun invoke(source: AgentCreateParams.Compaction) {
        source.validate()
    }
}
