/*
 * Exposes a shell call output caller's own validate call as a function value.
 */
package com.openai.models.beta.responses

private object ShellCallOutputCallerValidator : (BetaResponseInputItem.ShellCallOutput.Caller) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ShellCallOutput.Caller) {
        it.validate()
    }
}
