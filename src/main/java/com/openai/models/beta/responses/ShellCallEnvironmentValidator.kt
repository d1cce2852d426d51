/*
 * Exposes a shell call environment's own validate call as a reusable function value.
 */
package com.openai.models.beta.responses

private object ShellCallEnvironmentValidator : (BetaResponseInputItem.ShellCall.Environment) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ShellCall.Environment) {
        it.validate()
    }
}
