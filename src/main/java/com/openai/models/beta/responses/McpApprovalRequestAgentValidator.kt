/*
 * Checks an McpApprovalRequest Agent by calling its validate method; errors propagate.
 */
package com.openai.models.beta.responses

private object McpApprovalRequestAgentValidator :
    (BetaResponseInputItem.McpApprovalRequest.Agent) -> Unit {

    override fun invoke(it: BetaResponseInputItem.McpApprovalRequest.Agent) {
        it.validate()
    }
}
