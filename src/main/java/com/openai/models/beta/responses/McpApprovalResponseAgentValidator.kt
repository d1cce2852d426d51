/*
 * Checks an McpApprovalResponse Agent by calling its validate method; errors propagate.
 */
package com.openai.models.beta.responses

private object McpApprovalResponseAgentValidator :
    (BetaResponseInputItem.McpApprovalResponse.Agent) -> Unit {

    override fun invoke(it: BetaResponseInputItem.McpApprovalResponse.Agent) {
        it.validate()
    }
}
