/*
 * Passes a list of browser-authentication fields to the core toImmutable helper and returns
 * whatever it gives back.
 */
package com.openai.models.beta.agents

import com.openai.core.toImmutable

internal object BrowserAuthenticationFieldsToImmutable :
    (List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Field>) ->
        List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Field> {

    /**
     * It is typed as a list-to-list function, so it fits any parameter that expects that function
     * type.
     */
    override fun invoke(
        it: List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Field>
    ): List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Field> =
        it.toImmutable()
}
