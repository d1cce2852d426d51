/*
 * Builds a new mutable list of the same BetaResponseInputContent items, so adding or removing
 * leaves the source intact.
 */
package com.openai.models.beta.responses

private object MessageBuilderFromCopy :
    (List<BetaResponseInputContent>) -> List<BetaResponseInputContent> {

    override fun invoke(it: List<BetaResponseInputContent>): List<BetaResponseInputContent> =
        it.toMutableList()
}
