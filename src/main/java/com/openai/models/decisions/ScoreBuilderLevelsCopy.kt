/*
 * Copies score levels into a fresh MutableList; adding or removing entries leaves the input list
 * as it was.
 */
package com.openai.models.decisions

/** @suppress */
internal object ScoreBuilderLevelsCopy :
    (
        List<DecisionCreateParams.Question.Score.Level>,
    ) -> MutableList<DecisionCreateParams.Question.Score.Level> {
    override fun invoke(it: List<DecisionCreateParams.Question.Score.Level>) = it.toMutableList()
}
