/*
 * A function object that passes a list of code interpreter allowed callers through the core
 * toImmutable helper and returns the result typed as a read-only List.
 */
package com.openai.models.beta.responses

import com.openai.core.toImmutable
import com.openai.models.beta.responses.BetaResponseToolSearchOutputItemParam.Tool.CodeInterpreter

private object CodeInterpreterBuilderAllowedCallersImmutable :
    (List<CodeInterpreter.AllowedCaller>) -> List<CodeInterpreter.AllowedCaller> {

    override fun invoke(t: List<CodeInterpreter.AllowedCaller>): List<CodeInterpreter.AllowedCaller> =
        t.toImmutable()
}
