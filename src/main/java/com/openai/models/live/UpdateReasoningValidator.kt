/*
 * Function object that checks a Reasoning value through its validate.
 */
package com.openai.models.live

private class UpdateReasoningValidator : (ResponsesDelegationUpdateConfig.Reasoning) -> Unit {

    override fun invoke(it: ResponsesDelegationUpdateConfig.Reasoning) {
        it.validate()
    }
}
