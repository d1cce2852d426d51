/*
 * A function object that validates a code interpreter memory limit by calling the limit's own
 * validate method, and returns nothing.
 */
package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaResponseToolSearchOutputItemParam.Tool.CodeInterpreter

private object CodeInterpreterToolAutoValidateMemoryLimit :
    (CodeInterpreter.Container.CodeInterpreterToolAuto.MemoryLimit) -> Unit {

    override fun invoke(t: CodeInterpreter.Container.CodeInterpreterToolAuto.MemoryLimit) {
        t.validate()
    }
}
