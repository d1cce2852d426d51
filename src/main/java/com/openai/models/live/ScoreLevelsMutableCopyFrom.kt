/*
 * Function object that copies update-config score levels into a fresh mutable list, so edits to
 * the copy leave the input list as it was.
 */
package com.openai.models.live

internal object ScoreLevelsMutableCopyFrom :
    (List<DecisionsDelegationUpdateConfig.Question.Score.Level>) ->
        List<DecisionsDelegationUpdateConfig.Question.Score.Level> {

    override fun invoke(
        it: List<DecisionsDelegationUpdateConfig.Question.Score.Level>
    ): List<DecisionsDelegationUpdateConfig.Question.Score.Level> = it.toMutableList()
}
