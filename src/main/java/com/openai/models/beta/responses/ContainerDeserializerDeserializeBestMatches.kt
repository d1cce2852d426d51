/*
 * A function object that returns a code interpreter container's validity value, a nullable Int.
 */
package com.openai.models.beta.responses

import com.openai.models.beta.responses.BetaResponseToolSearchOutputItemParam.Tool.CodeInterpreter

private object ContainerDeserializerDeserializeBestMatches :
    (CodeInterpreter.Container) -> Int? {

    override fun invoke(t: CodeInterpreter.Container): Int? = t.validity()
}
