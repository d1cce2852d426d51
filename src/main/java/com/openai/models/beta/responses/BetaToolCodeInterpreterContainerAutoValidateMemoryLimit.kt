package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaTool.CodeInterpreter.Container.CodeInterpreterToolAuto.MemoryLimit

/**
 * Function object that calls validate on a MemoryLimit and returns Unit, so nothing from validate
 * is passed back to the caller.
 */
internal object BetaToolCodeInterpreterContainerAutoValidateMemoryLimit :
    (MemoryLimit) -> Unit {

    override fun invoke(it: MemoryLimit) {
        it.validate()
    }
}
