/*
 * Function object that returns a new mutable list holding the same update-config questions as its
 * input.
 */
package com.openai.models.live

internal object QuestionsMutableCopyFrom :
    (List<DecisionsDelegationUpdateConfig.Question>) -> List<DecisionsDelegationUpdateConfig.Question> {

    override fun invoke(
        it: List<DecisionsDelegationUpdateConfig.Question>
    ): List<DecisionsDelegationUpdateConfig.Question> = it.toMutableList()
}
