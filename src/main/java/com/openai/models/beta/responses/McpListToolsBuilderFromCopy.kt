/*
 * Copies a list of McpListTools Tool entries into a new mutable list; the Tool objects themselves
 * are shared.
 */
package com.openai.models.beta.responses

private object McpListToolsBuilderFromCopy :
    (List<BetaResponseInputItem.McpListTools.Tool>) -> List<BetaResponseInputItem.McpListTools.Tool> {

    override fun invoke(it: List<BetaResponseInputItem.McpListTools.Tool>): List<BetaResponseInputItem.McpListTools.Tool> = it.toMutableList()
}
