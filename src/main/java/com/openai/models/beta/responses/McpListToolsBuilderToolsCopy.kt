/*
 * Makes a new mutable list holding the same McpListTools Tool entries, so later list edits leave
 * the source list untouched.
 */
package com.openai.models.beta.responses

private object McpListToolsBuilderToolsCopy :
    (List<BetaResponseInputItem.McpListTools.Tool>) -> List<BetaResponseInputItem.McpListTools.Tool> {

    override fun invoke(it: List<BetaResponseInputItem.McpListTools.Tool>): List<BetaResponseInputItem.McpListTools.Tool> = it.toMutableList()
}
