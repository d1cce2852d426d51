/*
 * Returns a new mutable copy of output content; the list passed in is never modified.
 */
package com.openai.models.beta.responses

private object ShellCallOutputBuilderOutputList :
    (List<BetaResponseFunctionShellCallOutputContent>) -> List<BetaResponseFunctionShellCallOutputContent> {

    /**
     * An empty input list yields an empty but separate mutable list.
     */
    override fun invoke(
        it: List<BetaResponseFunctionShellCallOutputContent>
    ): List<BetaResponseFunctionShellCallOutputContent> =
        it.toMutableList()
}
