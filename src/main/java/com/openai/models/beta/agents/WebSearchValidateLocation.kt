/*
 * Function object that runs validate on a Location; whatever validate throws reaches the caller
 * unchanged.
 */
package com.openai.models.beta.agents

import com.openai.models.beta.agents.PersistedAgentToolParam.WebSearch.Location

internal object WebSearchValidateLocation : (Location) -> Unit {
    override fun invoke(it: Location) {
        it.validate()
    }
}
