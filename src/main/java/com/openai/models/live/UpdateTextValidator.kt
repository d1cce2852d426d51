/*
 * Function object that checks a Text value through its validate.
 */
package com.openai.models.live

private class UpdateTextValidator : (ResponsesDelegationUpdateConfig.Text) -> Unit {

    override fun invoke(it: ResponsesDelegationUpdateConfig.Text) {
        it.validate()
    }
}
