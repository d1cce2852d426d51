/*
 * Function object that copies the score levels of an update-config score question into a new
 * mutable list.
 */
package com.openai.models.live

internal object ScoreLevelsMutableCopy :
    (List<DecisionsDelegationUpdateConfig.Question.Score.Level>) ->
        List<DecisionsDelegationUpdateConfig.Question.Score.Level> {

    override fun invoke(
        it: List<DecisionsDelegationUpdateConfig.Question.Score.Level>
    ): List<DecisionsDelegationUpdateConfig.Question.Score.Level> = it.toMutableList()
}
