/*
 * Function object returning a new mutable list that holds the given score levels, in the same
 * order as the input list.
 */
package com.openai.models.live

internal object FromScoreLevelsToMutable :
    (List<DecisionsDelegationConfig.Question.Score.Level>) ->
        List<DecisionsDelegationConfig.Question.Score.Level> {

    override fun invoke(
        it: List<DecisionsDelegationConfig.Question.Score.Level>
    ): List<DecisionsDelegationConfig.Question.Score.Level> = it.toMutableList()
}
