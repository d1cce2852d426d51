/*
 * Function object that passes a list of delegation questions through the core toImmutable helper,
 * so the conversion can be handed around as a value.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object QuestionsToImmutable :
    (List<DecisionsDelegationConfig.Question>) -> List<DecisionsDelegationConfig.Question> {

    override fun invoke(
        it: List<DecisionsDelegationConfig.Question>
    ): List<DecisionsDelegationConfig.Question> = it.toImmutable()
}
