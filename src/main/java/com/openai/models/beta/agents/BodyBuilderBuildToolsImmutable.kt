/*
 * Turns a list of tool parameters into an immutable list through the core toImmutable helper.
 */
package com.openai.models.beta.agents

import com.openai.core.toImmutable

internal object BodyBuilderBuildToolsImmutable : (List<PersistedAgentToolParam>) -> List<PersistedAgentToolParam> {
    override fun invoke(source: List<PersistedAgentToolParam>): List<PersistedAgentToolParam> {
        return source.toImmutable()
    }
}
