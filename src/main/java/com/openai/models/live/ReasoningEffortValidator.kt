/*
 * Checks a reasoning effort value by calling its own validate method; the function returns Unit.
 */
package com.openai.models.live

internal object ReasoningEffortValidator : (ResponsesDelegationConfig.Reasoning.Effort) -> Unit {
    override fun invoke(it: ResponsesDelegationConfig.Reasoning.Effort) {
        it.validate()
    }
}
