/*
 * Passes a list of browser-authentication options to the core toImmutable helper and returns
 * whatever it gives back.
 */
package com.openai.models.beta.agents

import com.openai.core.toImmutable

internal object BrowserAuthenticationOptionsToImmutable :
    (List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Option>) ->
        List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Option> {

    /**
     * It is typed as a list-to-list function, so it fits any parameter that expects that function
     * type.
     */
    override fun invoke(
        it: List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Option>
    ): List<AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication.Option> =
        it.toImmutable()
}
