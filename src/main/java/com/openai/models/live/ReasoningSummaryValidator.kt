/*
 * Checks a reasoning summary value by calling its own validate method; the function returns Unit.
 */
package com.openai.models.live

internal object ReasoningSummaryValidator : (ResponsesDelegationConfig.Reasoning.Summary) -> Unit {
    override fun invoke(it: ResponsesDelegationConfig.Reasoning.Summary) {
        it.validate()
    }
}
