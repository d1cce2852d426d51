/*
 * Calls validate on a local shell call output status; any exception that call throws passes to the
 * caller.
 */
package com.openai.models.responses

private object LocalShellCallOutputStatusValidate :
    (ResponseOutputItem.LocalShellCallOutput.Status) -> Unit {
    override fun invoke(it: ResponseOutputItem.LocalShellCallOutput.Status) {
        it.validate()
    }
}
