/*
 * Function object that passes a list of score levels through the core toImmutable helper, so the
 * conversion can be handed around as a value.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object ScoreLevelsToImmutable :
    (List<DecisionsDelegationConfig.Question.Score.Level>) ->
        List<DecisionsDelegationConfig.Question.Score.Level> {

    override fun invoke(
        it: List<DecisionsDelegationConfig.Question.Score.Level>
    ): List<DecisionsDelegationConfig.Question.Score.Level> = it.toImmutable()
}
