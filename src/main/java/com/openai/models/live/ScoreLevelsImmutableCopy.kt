/*
 * Function object that passes the score levels of an update-config score question to toImmutable
 * and returns its result unchanged.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object ScoreLevelsImmutableCopy :
    (List<DecisionsDelegationUpdateConfig.Question.Score.Level>) ->
        List<DecisionsDelegationUpdateConfig.Question.Score.Level> {

    override fun invoke(
        it: List<DecisionsDelegationUpdateConfig.Question.Score.Level>
    ): List<DecisionsDelegationUpdateConfig.Question.Score.Level> = it.toImmutable()
}
