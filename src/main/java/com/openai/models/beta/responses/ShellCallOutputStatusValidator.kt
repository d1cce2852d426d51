/*
 * Exposes a shell call output status's own validate call as a function value.
 */
package com.openai.models.beta.responses

private object ShellCallOutputStatusValidator : (BetaResponseInputItem.ShellCallOutput.Status) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ShellCallOutput.Status) {
        it.validate()
    }
}
