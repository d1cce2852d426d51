/*
 * Callable object that copies score levels into a new MutableList using toMutableList; the new
 * list holds the same element objects, not copies of them.
 */
package com.openai.models.decisions

/** @suppress */
internal object ScoreBuilderFromCopy :
    (
        List<DecisionCreateParams.Question.Score.Level>,
    ) -> MutableList<DecisionCreateParams.Question.Score.Level> {
    override fun invoke(it: List<DecisionCreateParams.Question.Score.Level>) = it.toMutableList()
}
