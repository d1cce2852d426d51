/*
 * Checks whichever variant a required action holds: the visitor sends each of its three variants
 * to its own visit method, which calls that variant's validate, so the result depends only on that
 * call.
 */
package com.openai.models.beta.agents

internal class RequiredActionValidateVisitor :
    AgentSession.RequiredAction.Visitor<Unit> {

    override fun visitFunctionCall(functionCall: AgentSession.RequiredAction.FunctionCall) {
        functionCall.validate()
    }

    override fun visitComputerUseApprovalRequest(
        computerUseApprovalRequest: AgentSession.RequiredAction.ComputerUseApprovalRequest
    ) {
        computerUseApprovalRequest.validate()
    }

    override fun visitEnvironmentConnection(
        environmentConnection: AgentSession.RequiredAction.EnvironmentConnection
    ) {
        environmentConnection.validate()
    }
}
