/*
 * Visitor that validates whichever Delegation variant it is dispatched to (responses, decisions or
 * client) by calling that variant's own validate, returning Unit for each.
 */
package com.openai.models.live

class DelegationValidationVisitor internal constructor() : SessionResource.Delegation.Visitor<Unit> {

    override fun visitResponses(responses: SessionResource.Delegation.Responses) {
        responses.validate()
    }

    override fun visitDecisions(decisions: SessionResource.Delegation.Decisions) {
        decisions.validate()
    }

    override fun visitClient(client: ClientDelegation) {
        client.validate()
    }
}
