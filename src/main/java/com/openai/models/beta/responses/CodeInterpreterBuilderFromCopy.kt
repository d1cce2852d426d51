/*
 * A function object that copies a list of code interpreter allowed callers into a new mutable
 * list, leaving the input list untouched by later edits.
 */
package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaResponseToolSearchOutputItemParam.Tool.CodeInterpreter

private object CodeInterpreterBuilderFromCopy :
    (List<CodeInterpreter.AllowedCaller>) -> List<CodeInterpreter.AllowedCaller> {

    override fun invoke(t: List<CodeInterpreter.AllowedCaller>): List<CodeInterpreter.AllowedCaller> =
        t.toMutableList()
}
