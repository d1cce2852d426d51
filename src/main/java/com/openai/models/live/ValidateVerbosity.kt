/*
 * Runs validate on a text verbosity value as a Unit-returning function object.
 */
package com.openai.models.live

private object ValidateVerbosity : (ResponsesDelegationUpdateConfig.Text.Verbosity) -> Unit {

    override fun invoke(it: ResponsesDelegationUpdateConfig.Text.Verbosity) { it.validate() }
}
