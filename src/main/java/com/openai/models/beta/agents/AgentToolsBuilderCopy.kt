/*
 * Copies the given tools into a new mutable list, the same way AgentToolListCopy does.
 */
package com.openai.models.beta.agents

internal object AgentToolsBuilderCopy : (List<AgentTool>) -> List<AgentTool> {

    override fun invoke(it: List<AgentTool>): List<AgentTool> = it.toMutableList()
}
