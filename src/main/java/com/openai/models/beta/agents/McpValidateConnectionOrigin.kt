/*
 * Function object that runs validate on a ConnectionOrigin; whatever validate throws reaches the
 * caller unchanged.
 */
package com.openai.models.beta.agents

import com.openai.models.beta.agents.PersistedAgentToolParam.Mcp.ConnectionOrigin

internal object McpValidateConnectionOrigin : (ConnectionOrigin) -> Unit {
    override fun invoke(it: ConnectionOrigin) {
        it.validate()
    }
}
