/*
 * Copies a list of browser-authentication fields into a new mutable list, the same way
 * BrowserAuthenticationFieldListCopy does.
 */
package com.openai.models.beta.agents

internal object BrowserAuthenticationFieldsCopy :
    (List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Field>) ->
        List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Field> {

    /**
     * Changes to the result leave the input list unchanged, and an empty list is copied as an
     * empty list.
     */
    override fun invoke(
        it: List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Field>
    ): List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Field> =
        it.toMutableList()
}
