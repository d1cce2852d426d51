/*
 * Validates either variant of a computer-use approval request by calling that variant's own
 * validate method. Because it is a Request.Visitor with a Unit result, each visit method forwards
 * to the matching public validate method. A caller that already knows which variant it holds can
 * call those public validate methods directly.
 */
package com.openai.models.beta.agents

/** Validates a computer-use approval request of either kind. */
class ComputerUseRequestValidateVisitor :
    AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.Visitor<Unit> {

    override fun visitBrowserAuthentication(
        authentication:
            AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication
    ): Unit = validateBrowserAuthentication(authentication)

    override fun visitBrowserOriginAccess(
        access:
            AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserOriginAccess
    ): Unit = validateBrowserOriginAccess(access)

    fun validateBrowserAuthentication(
        browserAuthentication:
            AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserAuthentication
    ) {
        browserAuthentication.validate()
    }

    fun validateBrowserOriginAccess(
        browserOriginAccess:
            AgentSession.RequiredAction.ComputerUseApprovalRequest.Request.BrowserOriginAccess
    ) {
        browserOriginAccess.validate()
    }
}
