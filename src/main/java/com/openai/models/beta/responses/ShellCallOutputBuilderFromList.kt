/*
 * Returns a new mutable copy of shell call output content, leaving the input list unchanged.
 */
package com.openai.models.beta.responses

private object ShellCallOutputBuilderFromList :
    (List<BetaResponseFunctionShellCallOutputContent>) -> List<BetaResponseFunctionShellCallOutputContent> {

    /**
     * toMutableList always builds a new list, so an empty input gives an empty copy.
     */
    override fun invoke(
        it: List<BetaResponseFunctionShellCallOutputContent>
    ): List<BetaResponseFunctionShellCallOutputContent> =
        it.toMutableList()
}
