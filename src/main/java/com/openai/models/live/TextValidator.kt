/*
 * Stateless function object that runs a Text value's own validate() check.
 */
package com.openai.models.live

internal object TextValidator : (ResponsesDelegationConfig.Text) -> Unit {

    override fun invoke(it: ResponsesDelegationConfig.Text) {
        it.validate()
    }
}
