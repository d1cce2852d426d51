/*
 * Exposes a shell call status's own validate call as a reusable function value.
 */
package com.openai.models.beta.responses

private object ShellCallStatusValidator : (BetaResponseInputItem.ShellCall.Status) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ShellCall.Status) {
        it.validate()
    }
}
