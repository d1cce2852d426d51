/*
 * A function object that returns a tool's validity value, a nullable Int.
 */
package com.openai.models.beta.responses

private object ToolDeserializerDeserializeBestMatches :
    (BetaResponseToolSearchOutputItemParam.Tool) -> Int? {

    override fun invoke(t: BetaResponseToolSearchOutputItemParam.Tool): Int? = t.validity()
}
