/*
 * Exposes a shell call caller's own validate call as a reusable function value.
 */
package com.openai.models.beta.responses

private object ShellCallCallerValidator : (BetaResponseInputItem.ShellCall.Caller) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ShellCall.Caller) {
        it.validate()
    }
}
