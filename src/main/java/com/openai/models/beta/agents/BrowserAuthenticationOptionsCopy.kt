/*
 * Copies a list of browser-authentication options into a new mutable list, the same way
 * BrowserAuthenticationOptionListCopy does.
 */
package com.openai.models.beta.agents

internal object BrowserAuthenticationOptionsCopy :
    (List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Option>) ->
        List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Option> {

    /**
     * Changes to the result leave the input list unchanged, and an empty list is copied as an
     * empty list.
     */
    override fun invoke(
        it: List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Option>
    ): List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Option> =
        it.toMutableList()
}
