/*
 * Returns a fresh mutable copy of a tool parameter list, leaving the caller's list untouched.
 */
package com.openai.models.beta.agents

internal object BodyBuilderToolsMutable : (List<PersistedAgentToolParam>) -> MutableList<PersistedAgentToolParam> {
    override fun invoke(source: List<PersistedAgentToolParam>): MutableList<PersistedAgentToolParam> {
        return source.toMutableList()
    }
}
