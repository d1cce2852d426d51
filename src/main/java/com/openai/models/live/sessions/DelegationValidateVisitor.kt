/*
 * Visitor that validates whichever delegation variant it is handed by calling that variant's own
 * validate, returning Unit for each.
 */
package com.openai.models.live.sessions

import com.openai.models.live.ClientDelegation

class DelegationValidateVisitor
/**
 * The internal constructor limits creation to this module, while the class itself stays public.
 */
internal constructor() : SessionAcceptParams.Session.Delegation.Visitor<Unit> {

    override fun visitClient(client: ClientDelegation) {
        client.validate()
    }

    override fun visitResponses(responses: SessionAcceptParams.Session.Delegation.Responses) {
        responses.validate()
    }

    override fun visitDecisions(decisions: SessionAcceptParams.Session.Delegation.Decisions) {
        decisions.validate()
    }
}
