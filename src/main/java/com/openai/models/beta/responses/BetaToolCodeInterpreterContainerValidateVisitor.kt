package com.openai.models.beta.responses

/**
 * Visitor that validates a code-interpreter Container by its case: a plain string is accepted with
 * no check, while the auto-container case runs its own validate.
 */
class BetaToolCodeInterpreterContainerValidateVisitor :
    BetaTool.CodeInterpreter.Container.Visitor<Unit> {

    override fun visitString(string: String) {}

    override fun visitCodeInterpreterToolAuto(
        codeInterpreterToolAuto:
            BetaTool.CodeInterpreter.Container.CodeInterpreterToolAuto
    ) {
        codeInterpreterToolAuto.validate()
    }
}
