/*
 * Copies a tool parameter list into a new mutable list, so edits never touch the source.
 */
package com.openai.models.beta.agents

internal object BodyBuilderFromToolsMutable : (List<PersistedAgentToolParam>) -> MutableList<PersistedAgentToolParam> {
    override fun invoke(source: List<PersistedAgentToolParam>): MutableList<PersistedAgentToolParam> {
        return source.toMutableList()
    }
}
