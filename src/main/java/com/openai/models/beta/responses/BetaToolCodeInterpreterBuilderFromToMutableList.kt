/*
 * Copies allowed callers with toMutableList, so the result is a fresh list and later changes to it
 * leave the input list untouched.
 */
package com.openai.models.beta.responses

internal object BetaToolCodeInterpreterBuilderFromToMutableList :
    (List<BetaTool.CodeInterpreter.AllowedCaller>) ->
        List<BetaTool.CodeInterpreter.AllowedCaller> {

    override fun invoke(
        it: List<BetaTool.CodeInterpreter.AllowedCaller>
    ): List<BetaTool.CodeInterpreter.AllowedCaller> = it.toMutableList()
}
