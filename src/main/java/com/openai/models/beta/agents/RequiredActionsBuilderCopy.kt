/*
 * Returns a fresh mutable list of the given required actions, leaving the input list untouched.
 */
package com.openai.models.beta.agents

internal object RequiredActionsBuilderCopy :
    (List<AgentSession.RequiredAction>) -> List<AgentSession.RequiredAction> {

    override fun invoke(
        it: List<AgentSession.RequiredAction>
    ): List<AgentSession.RequiredAction> = it.toMutableList()
}
