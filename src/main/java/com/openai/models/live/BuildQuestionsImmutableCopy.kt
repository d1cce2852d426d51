/*
 * Function object that passes a list of update-config questions to toImmutable and returns that
 * result unchanged.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object BuildQuestionsImmutableCopy :
    (List<DecisionsDelegationUpdateConfig.Question>) -> List<DecisionsDelegationUpdateConfig.Question> {

    override fun invoke(
        it: List<DecisionsDelegationUpdateConfig.Question>
    ): List<DecisionsDelegationUpdateConfig.Question> = it.toImmutable()
}
