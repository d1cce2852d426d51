package com.openai.models.beta.agents

/** Validates every tool in the list. */
internal object ValidatePersistedTools : (List<PersistedAgentToolParam>) -> Unit {

    /**
     * An empty list passes; tools are checked in order, and one throwing skips the rest.
     */
    override operator fun invoke(it: List<PersistedAgentToolParam>) = it.forEach { it.validate() }
}
