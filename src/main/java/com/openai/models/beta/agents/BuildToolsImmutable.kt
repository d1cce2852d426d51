package com.openai.models.beta.agents

import com.openai.core.toImmutable

/** Turns the builder's tools list into an immutable list. */
internal object BuildToolsImmutable : (List<PersistedAgentToolParam>) -> List<PersistedAgentToolParam> {

    /**
     * Conversion is left to Utils.toImmutable, so its copy behavior applies to the result.
     */
    override operator fun invoke(it: List<PersistedAgentToolParam>): List<PersistedAgentToolParam> =
        it.toImmutable()
}
