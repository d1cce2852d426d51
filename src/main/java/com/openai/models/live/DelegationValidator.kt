/*
 * Function object that validates a Delegation by calling its validate method.
 */
package com.openai.models.live

internal object DelegationValidator : (SessionResource.Delegation) -> Unit {

    override fun invoke(it: SessionResource.Delegation) { it.validate() }
}
