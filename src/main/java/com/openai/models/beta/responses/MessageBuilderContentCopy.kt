/*
 * Copies BetaResponseInputContent items into a new mutable list; the items themselves are shared,
 * not duplicated.
 */
package com.openai.models.beta.responses

private object MessageBuilderContentCopy :
    (List<BetaResponseInputContent>) -> List<BetaResponseInputContent> {

    override fun invoke(it: List<BetaResponseInputContent>): List<BetaResponseInputContent> =
        it.toMutableList()
}
