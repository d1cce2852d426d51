/*
 * Passes an AgentTool list to the core toImmutable helper and returns whatever it gives back.
 */
package com.openai.models.beta.agents

import com.openai.core.toImmutable

internal object AgentToolsToImmutable : (List<AgentTool>) -> List<AgentTool> {
    override fun invoke(it: List<AgentTool>): List<AgentTool> = it.toImmutable()
}
