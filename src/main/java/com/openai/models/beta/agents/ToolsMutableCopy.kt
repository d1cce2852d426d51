package com.openai.models.beta.agents

/** Copies the tools list into a mutable list. */
internal object ToolsMutableCopy : (List<PersistedAgentToolParam>) -> List<PersistedAgentToolParam> {

    /**
     * Returns a fresh copy each call; changing it leaves the caller's list untouched.
     */
    override operator fun invoke(it: List<PersistedAgentToolParam>): List<PersistedAgentToolParam> =
        it.toMutableList()
}
