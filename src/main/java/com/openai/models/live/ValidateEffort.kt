/*
 * Runs validate on a reasoning effort value as a Unit-returning function object.
 */
package com.openai.models.live

private object ValidateEffort : (ResponsesDelegationUpdateConfig.Reasoning.Effort) -> Unit {

    override fun invoke(it: ResponsesDelegationUpdateConfig.Reasoning.Effort) { it.validate() }
}
