/*
 * Function object that passes a list of code-interpreter allowed callers through toImmutable from
 * com.openai.core and returns that result as a List.
 */
package com.openai.models.beta.responses

import com.openai.core.toImmutable

internal object BetaToolCodeInterpreterBuilderBuild :
    (List<BetaTool.CodeInterpreter.AllowedCaller>) ->
        List<BetaTool.CodeInterpreter.AllowedCaller> {

    override fun invoke(
        it: List<BetaTool.CodeInterpreter.AllowedCaller>
    ): List<BetaTool.CodeInterpreter.AllowedCaller> = it.toImmutable()
}
