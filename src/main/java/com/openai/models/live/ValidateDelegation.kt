/*
 * Runs validate on a Delegation and packages it as a function value of type (Delegation) -> Unit.
 */
package com.openai.models.live

import com.openai.models.live.SessionConfig.Delegation

private object ValidateDelegation : (Delegation) -> Unit {

    override fun invoke(it: Delegation) {
        it.validate()
    }
}
