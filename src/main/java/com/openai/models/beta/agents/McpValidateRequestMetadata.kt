/*
 * Function object that runs validate on a RequestMetadata; whatever validate throws reaches the
 * caller unchanged.
 */
package com.openai.models.beta.agents

import com.openai.models.beta.agents.PersistedAgentToolParam.Mcp.RequestMetadata

internal object McpValidateRequestMetadata : (RequestMetadata) -> Unit {
    override fun invoke(it: RequestMetadata) {
        it.validate()
    }
}
