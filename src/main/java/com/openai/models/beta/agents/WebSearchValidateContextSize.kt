/*
 * Function object that runs validate on a ContextSize; whatever validate throws reaches the caller
 * unchanged.
 */
package com.openai.models.beta.agents

import com.openai.models.beta.agents.PersistedAgentToolParam.WebSearch.ContextSize

internal object WebSearchValidateContextSize : (ContextSize) -> Unit {
    override fun invoke(it: ContextSize) {
        it.validate()
    }
}
