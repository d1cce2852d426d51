/*
 * Returns a new mutable copy of a list of session required actions.
 */
package com.openai.models.beta.agents

internal object RequiredActionListCopy :
    (List<AgentSession.RequiredAction>) -> List<AgentSession.RequiredAction> {

    override fun invoke(
        it: List<AgentSession.RequiredAction>
    ): List<AgentSession.RequiredAction> = it.toMutableList()
}
