/*
 * Validates a Delegation by dispatching on its variant, so that Responses, Decisions and
 * ClientDelegation each run their own validate method.
 */
package com.openai.models.live

import com.openai.models.live.SessionConfig.Delegation
import com.openai.models.live.SessionConfig.Delegation.Decisions
import com.openai.models.live.SessionConfig.Delegation.Responses

/**
 * Returns Unit and catches nothing, so any exception a validate call raises passes straight to the
 * caller of the visit.
 */
private class SessionConfigDelegationValidateVisitor : Delegation.Visitor<Unit> {
    override fun visitResponses(responses: Responses) {
        responses.validate()
    }

    override fun visitDecisions(decisions: Decisions) {
        decisions.validate()
    }

    override fun visitClient(client: ClientDelegation) {
        client.validate()
    }
}
