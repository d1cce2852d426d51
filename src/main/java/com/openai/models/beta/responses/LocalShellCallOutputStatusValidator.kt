/*
 * Checks a LocalShellCallOutput Status by calling its validate method; errors propagate.
 */
package com.openai.models.beta.responses

private object LocalShellCallOutputStatusValidator :
    (BetaResponseInputItem.LocalShellCallOutput.Status) -> Unit {

    override fun invoke(it: BetaResponseInputItem.LocalShellCallOutput.Status) {
        it.validate()
    }
}
