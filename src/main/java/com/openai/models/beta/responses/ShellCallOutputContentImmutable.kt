/*
 * Passes shell call output content through the core toImmutable helper and returns whatever list
 * that helper produces.
 */
package com.openai.models.beta.responses

import com.openai.core.toImmutable

private object ShellCallOutputContentImmutable :
    (List<BetaResponseFunctionShellCallOutputContent>) -> List<BetaResponseFunctionShellCallOutputContent> {

    /**
     * The input is handed over as is, and an empty list is passed through too.
     */
    override fun invoke(
        it: List<BetaResponseFunctionShellCallOutputContent>
    ): List<BetaResponseFunctionShellCallOutputContent> =
        it.toImmutable()
}
