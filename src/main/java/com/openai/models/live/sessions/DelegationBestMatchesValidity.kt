/*
 * Exposes Delegation.validity() as a function value that yields an optional integer.
 */
package com.openai.models.live.sessions

private object DelegationBestMatchesValidity : (SessionAcceptParams.Session.Delegation) -> Int? {

    override fun invoke(it: SessionAcceptParams.Session.Delegation): Int? = it.validity()
}
