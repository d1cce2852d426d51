/*
 * A function object that copies a list of browser-authentication fields into a new mutable list.
 */
package com.openai.models.beta.agents

internal object BrowserAuthenticationFieldListCopy :
    (List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Field>) ->
        List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Field> {

    /**
     * Adding to the returned list never changes the caller's list, and an empty input gives an
     * empty copy.
     */
    override fun invoke(
        it: List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Field>
    ): List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Field> =
        it.toMutableList()
}
