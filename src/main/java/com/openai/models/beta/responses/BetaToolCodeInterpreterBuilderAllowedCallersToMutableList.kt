/*
 * Function object that copies a list of code-interpreter allowed callers into a new mutable list
 * with toMutableList, returned typed as List.
 */
package com.openai.models.beta.responses

internal object BetaToolCodeInterpreterBuilderAllowedCallersToMutableList :
    (List<BetaTool.CodeInterpreter.AllowedCaller>) ->
        List<BetaTool.CodeInterpreter.AllowedCaller> {

    override fun invoke(
        it: List<BetaTool.CodeInterpreter.AllowedCaller>
    ): List<BetaTool.CodeInterpreter.AllowedCaller> = it.toMutableList()
}
