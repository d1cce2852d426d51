/*
 * A function object that copies a list of code interpreter allowed callers into a new mutable
 * list, so later edits to the copy do not reach the input list.
 */
package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaResponseToolSearchOutputItemParam.Tool.CodeInterpreter

private object CodeInterpreterBuilderAllowedCallersCopy :
    (List<CodeInterpreter.AllowedCaller>) -> List<CodeInterpreter.AllowedCaller> {

    override fun invoke(t: List<CodeInterpreter.AllowedCaller>): List<CodeInterpreter.AllowedCaller> =
        t.toMutableList()
}
