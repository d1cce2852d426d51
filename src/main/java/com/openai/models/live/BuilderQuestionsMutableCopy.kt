/*
 * Function object that copies a list of update-config questions into a new mutable list through
 * toMutableList.
 */
package com.openai.models.live

internal object BuilderQuestionsMutableCopy :
    (List<DecisionsDelegationUpdateConfig.Question>) -> List<DecisionsDelegationUpdateConfig.Question> {

    override fun invoke(
        it: List<DecisionsDelegationUpdateConfig.Question>
    ): List<DecisionsDelegationUpdateConfig.Question> = it.toMutableList()
}
