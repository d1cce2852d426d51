/*
 * Stateless function object that runs a Reasoning value's own validate() check.
 */
package com.openai.models.live

internal object ReasoningValidator : (ResponsesDelegationConfig.Reasoning) -> Unit {

    override fun invoke(it: ResponsesDelegationConfig.Reasoning) {
        it.validate()
    }
}
