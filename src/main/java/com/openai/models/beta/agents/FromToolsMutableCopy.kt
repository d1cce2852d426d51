package com.openai.models.beta.agents

/** Copies the tools list into a mutable list. */
internal object FromToolsMutableCopy : (List<PersistedAgentToolParam>) -> List<PersistedAgentToolParam> {

    /**
     * toMutableList always allocates a new list, so later edits never reach the source.
     */
    override operator fun invoke(it: List<PersistedAgentToolParam>): List<PersistedAgentToolParam> =
        it.toMutableList()
}
