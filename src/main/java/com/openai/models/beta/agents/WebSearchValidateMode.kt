/*
 * Function object that runs validate on a Mode, so any exception it throws reaches the caller.
 */
package com.openai.models.beta.agents

import com.openai.models.beta.agents.PersistedAgentToolParam.WebSearch.Mode

internal object WebSearchValidateMode : (Mode) -> Unit {
    override fun invoke(it: Mode) {
        it.validate()
    }
}
