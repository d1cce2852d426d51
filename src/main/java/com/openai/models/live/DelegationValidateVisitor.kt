/*
 * Validates whichever variant a Delegation holds. Each visit method, for client, responses or
 * decisions, forwards to a matching public validate method, which calls that variant's own
 * validate. The visitor yields Unit, so the caller gets no value back.
 */
package com.openai.models.live

class DelegationValidateVisitor internal constructor() : MediaSessionConfig.Delegation.Visitor<Unit> {

  override fun visitClient(client: ClientDelegation) {
    validateClient(client)
  }

  override fun visitResponses(responses: MediaSessionConfig.Delegation.Responses) {
    validateResponses(responses)
  }

  override fun visitDecisions(decisions: MediaSessionConfig.Delegation.Decisions) {
    validateDecisions(decisions)
  }

  /**
   * This method is public, so a caller can check a ClientDelegation directly without going through
   * visit dispatch.
   */
  fun validateClient(client: ClientDelegation) {
    client.validate()
  }

  fun validateResponses(responses: MediaSessionConfig.Delegation.Responses) {
    responses.validate()
  }

  fun validateDecisions(decisions: MediaSessionConfig.Delegation.Decisions) {
    decisions.validate()
  }
}
