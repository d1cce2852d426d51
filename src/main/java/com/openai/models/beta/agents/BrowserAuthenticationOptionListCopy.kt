/*
 * A function object that copies a list of browser-authentication options into a new mutable list.
 */
package com.openai.models.beta.agents

internal object BrowserAuthenticationOptionListCopy :
    (List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Option>) ->
        List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Option> {

    /**
     * Adding to the returned list never changes the caller's list, and an empty input gives an
     * empty copy.
     */
    override fun invoke(
        it: List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Option>
    ): List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Option> =
        it.toMutableList()
}
