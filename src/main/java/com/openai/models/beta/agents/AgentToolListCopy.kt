/*
 * A function object that returns a fresh mutable copy of an AgentTool list.
 */
package com.openai.models.beta.agents

internal object AgentToolListCopy : (List<AgentTool>) -> List<AgentTool> {

    override fun invoke(it: List<AgentTool>): List<AgentTool> = it.toMutableList()
}
