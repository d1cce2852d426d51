/*
 * Runs validate on a reasoning summary value as a Unit-returning function object.
 */
package com.openai.models.live

private object ValidateSummary : (ResponsesDelegationUpdateConfig.Reasoning.Summary) -> Unit {

    override fun invoke(it: ResponsesDelegationUpdateConfig.Reasoning.Summary) { it.validate() }
}
