package com.openai.models.beta.agents

/**
 * Validates each tool in list order; an empty list passes, and a thrown error ends the loop.
 */
internal object BodyValidateToolList : (List<PersistedAgentToolParam>) -> Unit {
    override fun invoke(source: List<PersistedAgentToolParam>) {
        for (itemValue in source) {
            itemValue.validate()
        }
    }
}
