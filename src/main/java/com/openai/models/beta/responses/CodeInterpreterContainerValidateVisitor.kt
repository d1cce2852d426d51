/*
 * Validates a code interpreter container by visiting the variant it holds: a plain string needs no
 * check and passes, while the auto-configuration variant runs its own validate method.
 */
package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaResponseToolSearchOutputItemParam.Tool.CodeInterpreter

private class CodeInterpreterContainerValidateVisitor : CodeInterpreter.Container.Visitor<Unit> {

    override fun visitString(string: String) {}

    override fun visitCodeInterpreterToolAuto(
        codeInterpreterToolAuto: CodeInterpreter.Container.CodeInterpreterToolAuto
    ) {
        codeInterpreterToolAuto.validate()
    }
}
