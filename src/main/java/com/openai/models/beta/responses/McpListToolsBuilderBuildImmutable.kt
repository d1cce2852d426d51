/*
 * Passes a list of McpListTools Tool entries to the core toImmutable helper and returns whatever
 * list it produces.
 */
package com.openai.models.beta.responses

import com.openai.core.toImmutable

private object McpListToolsBuilderBuildImmutable :
    (List<BetaResponseInputItem.McpListTools.Tool>) -> List<BetaResponseInputItem.McpListTools.Tool> {

    override fun invoke(it: List<BetaResponseInputItem.McpListTools.Tool>): List<BetaResponseInputItem.McpListTools.Tool> = it.toImmutable()
}
