/*
 * Wraps Delegation.validate() as a function value that returns Unit.
 */
package com.openai.models.live.sessions

private object SessionDelegationValidator : (SessionAcceptParams.Session.Delegation) -> Unit {

    override fun invoke(it: SessionAcceptParams.Session.Delegation) {
        it.validate()
    }
}
