/*
 * Function object that checks a ToolChoice by calling its validate.
 */
package com.openai.models.live

private class UpdateToolChoiceValidator : (ResponsesDelegationUpdateConfig.ToolChoice) -> Unit {

    override fun invoke(it: ResponsesDelegationUpdateConfig.ToolChoice) {
        it.validate()
    }
}
