/*
 * Function object returning a new mutable list that holds the given delegation questions in their
 * original order.
 */
package com.openai.models.live

internal object QuestionsToMutable :
    (List<DecisionsDelegationConfig.Question>) -> List<DecisionsDelegationConfig.Question> {

    override fun invoke(
        it: List<DecisionsDelegationConfig.Question>
    ): List<DecisionsDelegationConfig.Question> = it.toMutableList()
}
