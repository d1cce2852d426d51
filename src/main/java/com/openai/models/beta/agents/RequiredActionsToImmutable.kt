/*
 * Passes a list of required actions to the core toImmutable helper and returns its result.
 */
package com.openai.models.beta.agents

import com.openai.core.toImmutable

internal object RequiredActionsToImmutable :
    (List<AgentSession.RequiredAction>) -> List<AgentSession.RequiredAction> {
    override fun invoke(
        it: List<AgentSession.RequiredAction>
    ): List<AgentSession.RequiredAction> = it.toImmutable()
}
