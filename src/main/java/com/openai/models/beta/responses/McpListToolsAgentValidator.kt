/*
 * Checks an McpListTools Agent by calling its validate method, returning Unit.
 */
package com.openai.models.beta.responses

private object McpListToolsAgentValidator :
    (BetaResponseInputItem.McpListTools.Agent) -> Unit {

    override fun invoke(it: BetaResponseInputItem.McpListTools.Agent) {
        it.validate()
    }
}
